package im.crisp.client.bus.command;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;

/**
 *
 * Command when sending compose state of visitor's user
 *
 */
public class ComposeSend extends PlainEvent {
    /**
     * The Crisp API command name
     */
    public static final String EVENT_NAME = "message:compose:send";

    /**
     * The text excerpt of the current compose content
     */
    @SerializedName("excerpt")
    private String excerpt;

    /**
     * The compose type
     */
    @SerializedName("type")
    private ComposeType type;

    /**
     * The compose state that will be sent
     */
    public enum ComposeType {
        /**
         * The visitor started composing a message
         */
        @SerializedName("start")
        START,
        /**
         * The visitor stopped composing the message
         */
        @SerializedName("stop")
        STOP

    }

    /**
     * Construct a compose state to be sent to the server.
     *
     * @param excerpt the text excerpt of the current compose content.
     * @param type    the {@link ComposeType}.
     */
    public ComposeSend(@Nullable String excerpt, ComposeType type) {

        // The event name is assigned before the payload fields, as in every command in this
        // package.
        eventName = EVENT_NAME;

        // A null excerpt becomes an empty string, so the payload always carries a string excerpt
        // and never null, even for STOP.
        if (excerpt == null) {
            excerpt = "";
        }

        // The excerpt is sent exactly as given: an empty string is kept, not turned into null.
        this.excerpt = excerpt;
        this.type = type;
    }

}
