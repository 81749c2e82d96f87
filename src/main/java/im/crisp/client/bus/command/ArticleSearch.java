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
 * Command to search through Helpdesk help center knowledge base
 *
 */
public final class ArticleSearch extends PlainEvent {
    /**
     * The server command name
     */
    public static final String EVENT_NAME = "helpdesk:article:search";

    /**
     * The creation date of the query
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * The origin of the helpdesk query
     */
    @SerializedName("from")
    private final String from = "visitor";

    /**
     * The search query
     */
    @SerializedName("search")
    private SearchQuery search;

    /**
     * The actual search query that holds parts of the search query
     */
    private final static class SearchQuery {
        /**
         * The search locale
         */
        @SerializedName("locale")
        private final String locale;

        /**
         * The search query
         */
        @SerializedName("query")
        private final String query;

        /**
         * Build a search query from some given string with the first device locale
         * @param query the search query itself
         */
        private SearchQuery(@Nullable String query) {
            // The query is stored unchanged; an empty string is sent as is and not turned into
            // null.
            this.query = query;

            // Only the first device locale tag is used. With no locale tags, locale stays null.
            List<String> locales = DeviceInfo.getLocaleTags();
            this.locale = locales.isEmpty() ? null : locales.get(0);
        }
    }


    /**
     * Construct a search query for Helpdesk
     * @param query the search query
     */
    public ArticleSearch(@NonNull String query) {
        // Chaining to the private constructor sets the event name before the payload fields are
        // filled.
        this();

        // The creation time is serialized under "id", so the query's identifier is the moment it
        // was built.
        this.createdAt = new Date();
        this.search = new SearchQuery(query);
    }

    /**
     * Internal constructor
     */
    private ArticleSearch() {
        eventName = EVENT_NAME;
    }

}
