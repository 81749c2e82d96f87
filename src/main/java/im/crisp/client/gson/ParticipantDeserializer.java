/*
 * Turns a participant JSON object into an OperatorKey. It prefers a concrete user identity and
 * falls back to the shared website key when the object is typed "website". Objects that have
 * neither are rejected with a JsonParseException.
 */
package im.crisp.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import im.crisp.client.internal.data.OperatorKey;

import java.lang.reflect.Type;

public final class ParticipantDeserializer implements JsonDeserializer<OperatorKey> {

    private static final String WEBSITE_VALUE = "website";

    @Override
    public OperatorKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            final JsonObject object = json.getAsJsonObject();
            // nickname is read first and is required, even when the result ends up being the
            // website key.
            final String nickname = object.getAsJsonPrimitive("nickname").getAsString();
            final String userId = object.has("user_id")
                    ? object.getAsJsonPrimitive("user_id").getAsString()
                    : null;
            final String type = object.has("type")
                    ? object.getAsJsonPrimitive("type").getAsString()
                    : null;

            // user_id wins over type: an object with user_id "u1" and type "website" yields
            // OperatorKey(nickname, "u1"). Without a user_id, only type "website" is accepted, and
            // anything else throws.
            if (userId != null) {
                return new OperatorKey(nickname, userId);
            } else if (WEBSITE_VALUE.equals(type)) {
                return OperatorKey.website();
            } else {
                throw new JsonParseException("Participant must contain at least a user_id or a type " + WEBSITE_VALUE);
            }
        } catch (JsonParseException | IllegalStateException e) {
            throw new JsonParseException(e);
        }
    }
}
