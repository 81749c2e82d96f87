/*
 * Leaves all validation of origin strings to the MessageOrigin constructor. A value it rejects
 * with EnumConstantNotPresentException, or a non-string element, reaches Gson as a
 * JsonParseException.
 */
package im.crisp.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import im.crisp.client.internal.data.Message.MessageOrigin;

import java.lang.reflect.Type;

/**
 * Reads and writes MessageOrigin as one JSON string: the value given to the constructor and
 * returned by getName.
 */
public class OriginAdapter implements JsonSerializer<MessageOrigin>, JsonDeserializer<MessageOrigin> {

    @Override
    public MessageOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // The string is passed unchanged, and the MessageOrigin constructor alone decides
            // whether it is accepted.
            return new MessageOrigin(json.getAsString());
        } catch (ClassCastException | EnumConstantNotPresentException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(MessageOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        // Writing getName gives deserialize the same string back, so an origin round-trips through
        // JSON.
        return new JsonPrimitive(src.getName());
    }
}
