package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

import java.util.Date;

/**
 * Message compose received event.
 */
public class MessageComposeEvent extends ErrorEvent {

    /**
     * Type of the compose content.
     */
    public enum ComposeType {

        /**
         * Gson maps the wire strings "start" and "stop" to these constants. Any other value
         * deserializes to a null type.
         */
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP,

    }

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "message:compose:received";

    //    *********************** Attributes ***********************

    /**
     * Time of the compose event.
     */
    @SerializedName("timestamp")
    private Date timestamp;

    /**
     * Whether composing has started or stopped.
     */
    @SerializedName("type")
    private ComposeType type;

    //    *********************** Constructors ***********************

    /**
     * Private constructor for message compose received event
     */
    private MessageComposeEvent() {
        // Instances come only from deserialization. Gson still runs this private no-arg
        // constructor, which is the only place eventName gets set.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters & setters ***********************

    /**
     * A getter to access type of the compose event.
     *
     * @return the type of the message compose event received
     */
    public final ComposeType getType() {
        return this.type;
    }
}
