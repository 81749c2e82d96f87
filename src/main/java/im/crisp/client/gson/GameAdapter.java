/*
 * Converts GameFieldValue to and from its JSON encoding: POSSIBLE is the string "default",
 * ALREADY_PLAYED_OR_DECLINED is boolean false, and JSON null reads back as a null value. Reading
 * accepts only those three shapes and reports anything else as a JsonParseException.
 */
package im.crisp.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import im.crisp.client.internal.data.storage.StorageState.GameFieldValue;

import java.lang.reflect.Type;

public final class GameAdapter implements JsonSerializer<GameFieldValue>, JsonDeserializer<GameFieldValue> {

    private static final String DEFAULT_VALUE = "default";

    @Override
    public JsonElement serialize(GameFieldValue src, Type typeOfSrc, JsonSerializationContext context) {
        // Any constant without a case here is written as JSON null, which deserialize reads back
        // as null rather than as a constant.
        switch (src) {
            case POSSIBLE:
                return new JsonPrimitive(DEFAULT_VALUE);
            case ALREADY_PLAYED_OR_DECLINED:
                return new JsonPrimitive(false);
            default:
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public GameFieldValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON null is checked first so that it gives a null field value instead of reaching the
        // primitive checks and failing.
        if (json.isJsonNull()) {
            return null;
        }
        // A true boolean, or any string other than "default", leaves the try block without
        // returning and falls through to the final throw. Arrays and objects make
        // getAsJsonPrimitive throw IllegalStateException, which is rewrapped so callers see a
        // single exception type.
        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                if (!json.getAsBoolean()) {
                    return GameFieldValue.ALREADY_PLAYED_OR_DECLINED;
                }
            } else if (primitive.isString()) {
                if (DEFAULT_VALUE.equals(json.getAsString())) {
                    return GameFieldValue.POSSIBLE;
                }
            }
        } catch (IllegalStateException e) {
            throw new JsonParseException(e);
        }
        throw new JsonParseException("game field: expected false boolean, default String or null, found " + json.getClass());
    }
}
