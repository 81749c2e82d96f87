package im.crisp.client.bus.command;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 *
 * Command that sends a periodical session heartbeat
 *
 */
public final class SessionHeartbeat extends PlainEvent {
    /**
     * The Crisp API event name
     */
    public static final String EVENT_NAME = "session:heartbeat";

    /**
     * The availability sent with the heartbeat
     */
    @SerializedName("availability")
    private final Availability availability = new Availability();

    /**
     * The last active date and time
     */
    @SerializedName("last_active")
    private final Date lastActive = new Date();

    /**
     * Availability status representation
     */
    private static final class Availability {
        /**
         * This is a fixed value, so every heartbeat reports the visitor as online.
         */
        @SerializedName("type")
        private final String type = "online";

        /**
         * Serializes as {"for": 300000}, which is 5 minutes in milliseconds.
         */
        @SerializedName("time")
        private final Timing time = new Timing();

        /**
         * The nested classes only shape the JSON into {"type":"online","time":{"for":300000}};
         * they hold no state.
         */
        private static final class Timing {
            /**
             * The duration of the availability, in milliseconds
             */
            @SerializedName("for")
            private final long duration = TimeUnit.MINUTES.toMillis(5);
        }
    }

    /**
     * Construct a heartbeat event for session updates
     */
    public SessionHeartbeat() {
        // Field initializers run before this body, so last_active is the moment this heartbeat
        // object was built.
        eventName = EVENT_NAME;
    }
}
