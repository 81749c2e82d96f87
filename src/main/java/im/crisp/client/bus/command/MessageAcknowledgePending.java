package im.crisp.client.bus.command;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Message;
import im.crisp.client.socket.event.PlainEvent;

import java.util.Collections;
import java.util.List;

/**
 *
 * Command when pending acknowledgment of a message
 *
 */
public final class MessageAcknowledgePending extends PlainEvent {
    /**
     * The Crisp API event name
     */
    public static final String EVENT_NAME = "message:acknowledge:pending";

    /**
     * The origin of the message that is acknowledged
     */
    @SerializedName("origin")
    private final String origin;

    /**
     * The list of fingerprints (1 in our case) of the messages that are acknowledged
     */
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    /**
     * Construct an acknowledgement event for a single message
     * @param message the message to acknowledge as pending
     */
    public MessageAcknowledgePending(Message message) {
        // The message and its origin must be non-null. The single fingerprint goes into an
        // immutable one-element list.
        eventName = EVENT_NAME;
        origin = message.getOrigin().getName();
        fingerprints = Collections.singletonList(message.getFingerprint());
    }

}
