/*
 * Converts Date values to and from epoch milliseconds for Gson, accepting a JSON number or a
 * string holding a whole number and failing with JsonParseException on anything else.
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

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads and writes a Date as a JSON number of epoch milliseconds. Null maps to JSON null and
 * back. A string holding a whole number is accepted too.
 */
public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    public DateAdapter() {
    }

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        // Written as a plain long: new Date(0) becomes 0.
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Both a missing element and JSON null give null rather than an error.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // Objects and arrays are rejected before any conversion.
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("date: expected epoch milliseconds, found " + json);
        }
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                return new Date(primitive.getAsLong());
            }
            if (primitive.isString()) {
                // Trimmed first, so " 42 " reads as 42 ms, while "4.2" fails parseLong and is
                // rethrown as a JsonParseException.
                return new Date(Long.parseLong(primitive.getAsString().trim()));
            }
        } catch (NumberFormatException e) {
            throw new JsonParseException("date: expected epoch milliseconds, found " + json, e);
        }
        // Reached only by a boolean primitive, which is neither a number nor a string.
        throw new JsonParseException("date: expected epoch milliseconds, found " + json);
    }
}
