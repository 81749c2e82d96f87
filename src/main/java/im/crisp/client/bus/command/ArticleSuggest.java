package im.crisp.client.bus.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;
import im.crisp.client.ui.util.DeviceInfo;

import java.util.Date;
import java.util.List;

/**
 *
 * Command to obtain article suggestions
 *
 */
public final class ArticleSuggest extends PlainEvent {
    /**
     * The server command name
     */
    public static final String EVENT_NAME = "helpdesk:article:suggest";

    /**
     * The date of creation of the command
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * The origin of this suggest command
     */
    @SerializedName("from")
    private final String from = "visitor";

    /**
     * The object that holds the suggest query parameters
     */
    @SerializedName("suggest")
    private SuggestQuery suggest;

    /**
     * Represents a suggest query for articles
     */
    private static final class SuggestQuery {
        /**
         * The search locale to filter for
         */
        @SerializedName("locale")
        private final String locale;

        /**
         * The search text part
         */
        @SerializedName("part")
        private final String part;

        /**
         * Create a suggest query
         * @param part the search text part to find related suggestions matching the part with
         */
        private SuggestQuery(@Nullable String part) {
            // The part is stored unchanged; no trimming or empty check happens here, unlike
            // AnimationList.
            this.part = part;

            // Only the first device locale tag is sent. An empty tag list leaves locale null.
            List<String> locales = DeviceInfo.getLocaleTags();
            this.locale = locales.isEmpty() ? null : locales.get(0);
        }
    }

    /**
     * Construct a suggestion query for Helpdesk articles
     * @param part the text query
     */
    public ArticleSuggest(@NonNull String part) {
        // Chaining to the private constructor sets the event name before the payload fields are
        // filled.
        this();

        // The creation time is serialized under "id" and acts as the identifier of this suggest
        // request.
        this.createdAt = new Date();
        this.suggest = new SuggestQuery(part);
    }

    /**
     * Private constructor
     */
    private ArticleSuggest() {
        eventName = EVENT_NAME;
    }
}
