package im.crisp.client.bus.command;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.socket.event.PlainEvent;
import im.crisp.client.ui.util.DeviceInfo;

import java.util.Collections;
import java.util.List;

/**
 *
 * Command when session creation
 *
 */
public final class SessionCreate extends PlainEvent {
    /**
     * The Crisp API event name
     */
    public static final String EVENT_NAME = "session:create";

    /**
     * The list of capabilities supported by the visitor Crisp.
     */
    @SerializedName("capabilities")
    private final List<String> capabilities = Collections.singletonList("call");

    /**
     * The locale of the client visitor using Crisp.
     */
    @SerializedName("locales")
    private final List<String> locales;

    /**
     * The timezone offset in minutes of the visitor Crisp.
     */
    @SerializedName("timezone")
    private final int timezone;

    /**
     * The user agent string of the visitor Crisp.
     */
    @SerializedName("useragent")
    private final String useragent;

    /**
     * The website domain.
     */
    @SerializedName("website_domain")
    private final String websiteDomain;

    /**
     * The website ID.
     */
    @SerializedName("website_id")
    private final String websiteId;

    /**
     * Construct a new session request
     */
    public SessionCreate() {
        // Locales, timezone offset and user agent are captured once, when the object is built.
        locales = DeviceInfo.getLocaleTags();
        timezone = DeviceInfo.getTimezoneOffsetMinutes();
        useragent = DeviceInfo.getUserAgent();

        // The domain is always the fixed value "android" for sessions created from this class.
        websiteDomain = "android";
        // The website ID is read when this object is built, so whatever value is set at that
        // moment is sent.
        websiteId = Crisp.getWebsiteId();

        eventName = EVENT_NAME;
    }
}
