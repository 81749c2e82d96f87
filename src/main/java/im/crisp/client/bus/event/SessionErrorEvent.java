package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

/**
 * Session error event.
 */
public final class SessionErrorEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "session:error";

    //    *********************** Attributes ***********************

    /**
     * The type of the session error (also used as message).
     */
    @SerializedName("type")
    private String type;

    /**
     * The value of the session error.
     */
    @SerializedName("value")
    private String value;

    //    *********************** Constructors ***********************

    /**
     * Public constructor for session error event.
     */
    public SessionErrorEvent() {
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters ***********************

    @Override
    public String getError() {
        // This copies type into the inherited error field before returning it. After the first
        // call, the field and the getter both report the type. value is never returned.
        return error = type;
    }
}
