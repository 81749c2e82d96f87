package im.crisp.client.socket.event;

import com.google.gson.annotations.SerializedName;

/**
 * A bus event that include error.
 */
public abstract class ErrorEvent extends SocketEvent {

    //    *********************** Attributes ***********************

    /**
     * An attribute representing the error of the event.
     */
    @SerializedName("error")
    protected String error;

    //    *********************** Getters ***********************

    /**
     * A getter representing the error of the event.
     *
     * @return the error
     */
    public String getError() {
        // This is the "error" field as deserialized, and null when the payload has none.
        // SessionErrorEvent overrides this getter.
        return error;
    }
}
