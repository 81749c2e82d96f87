package im.crisp.client.bus.command;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.socket.event.PlainEvent;

/**
 * A command to edit/update a message
 */
public class MessageUpdate extends PlainEvent {
    /**
     * Crisp API event name
     */
    public static final String EVENT_NAME = "message:update";

    /**
     * A unique identifier for the message to be updated.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    /**
     * The content of the message to update with.
     */
    @SerializedName("content")
    private final MessageContent content;

    /**
     * Used to update an existing message.
     *
     * @param fingerprint the update message ID.
     * @param content     the new message content
     */
    public MessageUpdate(long fingerprint, @NonNull MessageContent content) {
        // The fingerprint selects which existing message to update, and the given content is sent
        // as its new content.
        eventName = EVENT_NAME;
        this.fingerprint = fingerprint;
        this.content = content;
    }

}
