package im.crisp.client.bus.command;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.socket.event.PlainEvent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 *
 * Command when session joining
 *
 */
public final class SessionJoin extends PlainEvent {
    /**
     * The Crisp API event name.
     */
    public static final String EVENT_NAME = "session:join";

    /**
     * The ID of the chat session to join.
     */
    @SerializedName("session_id")
    private final String sessionId;

    /**
     * The session expiry, in milliseconds.
     */
    @SerializedName("expire")
    private final int expire = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * The list of capabilities supported by the visitor Crisp.
     */
    @SerializedName("capabilities")
    private final List<String> capabilities = Collections.emptyList();

    /**
     * The list of locales supported by the visitor Crisp, in order of preference.
     */
    @SerializedName("locales")
    private final List<String> locales = DeviceInfo.getLocaleTags();

    /**
     * Whether the session should be stored.
     */
    @SerializedName("storage")
    private final boolean storage = true;

    /**
     * Whether messages should be synced.
     */
    @SerializedName("sync")
    private final boolean sync = true;

    /**
     * The time zone offset in minutes.
     */
    @SerializedName("timezone")
    private final int timezone = DeviceInfo.getTimezoneOffsetMinutes();

    /**
     * The user agent string from the visitor device.
     */
    @SerializedName("useragent")
    private final String useragent = DeviceInfo.getUserAgent();

    /**
     * Used to join a session.
     *
     * @param sessionId the session ID to join.
     */
    public SessionJoin(String sessionId) {
        // Field initializers run before this body. The locales, timezone and user agent are
        // therefore captured at construction, and expire is 5 minutes, 300000 ms, which fits in an
        // int. Capabilities are empty here, while SessionCreate sends ["call"].
        eventName = EVENT_NAME;
        this.sessionId = sessionId;
    }
}
