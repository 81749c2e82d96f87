package im.crisp.client.bus.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.OperatorKey;
import im.crisp.client.internal.model.Preview;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.socket.event.ErrorEvent;

import java.util.Date;
import java.util.List;

/**
 * Message received event.
 */
public final class MessageReceivedEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "message:received";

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

    /**
     * The sender of the message.
     */
    @SerializedName("from")
    @NonNull
    private Message.MessageSender from;

    /**
     * Whether the current user sent this message.
     */
    @SerializedName("is_me")
    private boolean isMe;

    /**
     * The origin of the message.
     */
    @SerializedName("origin")
    @NonNull
    private Message.MessageOrigin origin;

    /**
     * An array of message previews related to the message.
     */
    @SerializedName("preview")
    @Nullable
    private List<Preview> preview;

    /**
     * The timestamp of the message.
     */
    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    /**
     * Content type of the message.
     */
    @SerializedName("type")
    @NonNull
    private Message.MessageType type;

    /**
     * Whether the message has been read.
     */
    @SerializedName("read")
    private boolean read;

    /**
     * The operator key information.
     */
    @SerializedName("user")
    @NonNull
    private OperatorKey user;

    //    *********************** Constructors ***********************

    /**
     * Public default constructor
     */
    public MessageReceivedEvent() {
        // This is public so Gson can build incoming events. It sets only eventName, so the
        // @NonNull fields stay null until Gson fills them.
        super.eventName = EVENT_NAME;
    }
    /**
     * Public constructor for message received event
     */
    public MessageReceivedEvent(@NonNull MessageContent content, long fingerprint,
                                @NonNull Message.MessageSender from, boolean isMe,
                                @NonNull Message.MessageOrigin origin, @Nullable List<Preview> preview,
                       @NonNull  Date timestamp, @NonNull Message.MessageType type, boolean read,
                                @NonNull OperatorKey user) {
        // Java requires this call first. It is the only place eventName is set on this path.
        this();

        // Arguments are stored as given, without null checks or copies. The preview list and the
        // date remain shared with the caller.
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
    }
    //    *********************** Public API ***********************

    /**
     * Returns a copy of its message.
     *
     * @return the message copy
     */
    public Message toMessage() {
        // Arguments follow the constructor's field order. Only this object's references are
        // passed, and any copying is left to Message.
        return new Message(
                this.content,
                this.fingerprint,
                this.from,
                this.isMe,
                this.origin,
                this.preview,
                this.timestamp,
                this.type,
                this.read,
                this.user
        );
    }
}
