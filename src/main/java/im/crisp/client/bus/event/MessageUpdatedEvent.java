package im.crisp.client.bus.event;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.socket.event.ErrorEvent;

/**
 * Message updated event.
 */
public class MessageUpdatedEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "message:updated";

    //    *********************** Attributes ***********************

    /**
     * The content of the message.
     */
    @SerializedName("content")
    @NonNull
    private MessageContent content;

    /**
     * The tracking identifier of the message.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    //    *********************** Constructors ***********************

    /**
     * Public default constructor
     */
    public MessageUpdatedEvent() {
        // Gson calls this constructor to create updated-message events, and it sets the event
        // name. Both fields stay at their defaults until deserialization fills them.
        super.eventName = EVENT_NAME;
    }
    /**
     * Public constructor for message updated event
     */
    public MessageUpdatedEvent(long fingerprint, @NonNull MessageContent content) {
        // Parameters arrive as fingerprint first, then content, which is the reverse of the field
        // order. Call sites must follow this signature.
        this();

        this.content = content;
        this.fingerprint = fingerprint;
    }
    //    *********************** Getters ***********************

    /**
     * A getter to access fingerprint of the message.
     *
     * @return the fingerprint
     */
    public long getFingerprint() {
        // This is 0 when the payload omits "fingerprint", because the field is a primitive long.
        return fingerprint;
    }

    /**
     * A getter to access content of the updated message.
     *
     * @return the content
     */
    @NonNull
    public MessageContent getContent() {
        return content;
    }
}
