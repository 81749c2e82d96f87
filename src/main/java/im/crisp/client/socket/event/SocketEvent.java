package im.crisp.client.socket.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.gson.GsonProvider;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class implemented by all other socket events.
 */
public abstract class SocketEvent implements Serializable {

    //    *********************** Attributes ***********************

    @NonNull
    protected transient String eventName;
//    *********************** Public API ***********************

    /**
     * Constructs a POJO object from a JSON object.
     *
     * @param json  the whole class described in Json format
     * @param clazz the target POJO class
     * @param <T>   the returning type
     * @return the POJO if the conversion is possible, null otherwise
     */
    @Nullable
    public static <T> T fromJson2(JSONObject json, Class<T> clazz) {
        // Gson reads the JSON text, so the @SerializedName keys apply. A type mismatch raises
        // Gson's unchecked JsonSyntaxException to the caller.
        return GsonProvider.getCompactGson().fromJson(json.toString(), clazz);
    }

    //    *********************** Getters ***********************

    /**
     * Getter to the event name.
     *
     * @return the event name in string
     */
    @NonNull
    public final String getEventName() {
        // eventName is transient, so Java serialization and, by default, Gson both skip it. Each
        // subclass sets it in its constructor or in its readObject.
        return this.eventName;
    }

    /**
     * Returns a compact JSON representation of itself by serialization.
     *
     * @return a JSON object (or null)
     */
    @Nullable
    public JSONObject toJson2() {
        try {
            // The Gson output is parsed again into an org.json object. A JSONException is only
            // printed, and the method then returns null.
            return new JSONObject(GsonProvider.getCompactGson().toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a plain JSON representation of itself by serialization.
     *
     * @return a JSON object (or null)
     */
    @Nullable
    public JSONObject toPlainJson() {
        try {
            // This differs from toJson2 only in which GsonProvider instance writes the text.
            // Failure handling is the same: the exception is printed and null is returned.
            return new JSONObject(GsonProvider.getPrettyGson().toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
