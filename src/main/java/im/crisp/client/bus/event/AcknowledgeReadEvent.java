package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Message;
import im.crisp.client.socket.event.ErrorEvent;

import java.util.List;

/**
 * Message acknowledge read event/request.
 */
public final class AcknowledgeReadEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    /**
     * Acknowledge read event/request name
     */
    public static final String EVENT_NAME = "message:acknowledge:read:send";

    //    *********************** Attributes ***********************

    /**
     * The origin of the message.
     */
    @SerializedName("origin")
    private Message.MessageOrigin origin;

    /**
     * The fingerprints of the acknowledged messages.
     */
    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    /**
     * Website identifier related to the current session.
     */
    @SerializedName("website_id")
    private String websiteId;

    //    *********************** Constructors ***********************

    /**
     * Private constructor for acknowledge read event
     */
    private AcknowledgeReadEvent() {
        // Gson builds instances through this private constructor, so eventName is set here. Origin
        // and websiteId have no getters and travel only in the JSON.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters ***********************

    /**
     * A getter to access fingerprints of the acknowledged read event.
     *
     * @return a list of fingerprints
     */
    public final List<Long> getFingerprints() {
        // These are boxed Long values as deserialized, null if "fingerprints" is absent. Unboxing
        // a null element throws.
        return fingerprints;
    }
}
