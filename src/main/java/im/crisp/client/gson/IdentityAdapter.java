/*
 * Maps IdentityValue to and from its JSON encoding: PROVIDED_OR_NOT_REQUIRED is boolean false,
 * UNDECIDED is the string "default", and EMAIL and PHONE are the strings "email" and "phone".
 * Reading accepts only those four shapes. A true boolean, an unknown string, or a non-primitive
 * element ends in a JsonParseException.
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
import im.crisp.client.internal.data.storage.StorageState.IdentityValue;

import java.lang.reflect.Type;

public final class IdentityAdapter implements JsonSerializer<IdentityValue>, JsonDeserializer<IdentityValue> {

    private static final String DEFAULT_VALUE = "default";
    private static final String EMAIL_VALUE = "email";
    private static final String PHONE_VALUE = "phone";

    @Override
    public JsonElement serialize(IdentityValue src, Type typeOfSrc, JsonSerializationContext context) {
        // Any constant not listed here is written as JSON null.
        switch (src) {
            case PROVIDED_OR_NOT_REQUIRED:
                return new JsonPrimitive(false);
            case UNDECIDED:
                return new JsonPrimitive(DEFAULT_VALUE);
            case EMAIL:
                return new JsonPrimitive(EMAIL_VALUE);
            case PHONE:
                return new JsonPrimitive(PHONE_VALUE);
            default:
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public IdentityValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A true boolean or an unmatched string falls out of the try block to the final throw. For
        // example, "email" returns EMAIL, but "Email" is not matched because the string switch is
        // case-sensitive. Arrays and objects make getAsJsonPrimitive throw IllegalStateException,
        // which is rewrapped.
        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                if (!json.getAsBoolean()) {
                    return IdentityValue.PROVIDED_OR_NOT_REQUIRED;
                }
            } else if (primitive.isString()) {
                switch (json.getAsString()) {
                    case DEFAULT_VALUE:
                        return IdentityValue.UNDECIDED;
                    case EMAIL_VALUE:
                        return IdentityValue.EMAIL;
                    case PHONE_VALUE:
                        return IdentityValue.PHONE;
                }
            }
        } catch (IllegalStateException e) {
            throw new JsonParseException(e);
        }
        throw new JsonParseException("identity field: expected false boolean or String, found " + json.getClass());
    }
}
