package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

/**
 * Session created event.
 */
public final class SessionCreatedEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "session:created";

    //    *********************** Attributes ***********************

    /**
     * The session id that has been created.
     */
    @SerializedName("session_id")
    private String sessionId;

    //    *********************** Constructors ***********************

    /**
     * Public constructor for session created event
     */
    public SessionCreatedEvent() {
        // Gson uses this public constructor, which sets the event name. sessionId is filled only
        // from JSON.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters ***********************

    public final String getSessionId() {
        // This is null when the payload carries no "session_id".
        return sessionId;
    }
}
