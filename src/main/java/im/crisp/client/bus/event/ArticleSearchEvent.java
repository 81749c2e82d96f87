package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpdesk article searched event.
 */
public final class ArticleSearchEvent extends ErrorEvent {

    //    *********************** Constants ***********************


    /**
     * Article searched event name
     */
    public static final String EVENT_NAME = "helpdesk:article:searched";

    //    *********************** Attributes ***********************

    /**
     * Identifier of the event, as a date.
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * Search parameters given to the event.
     */
    @SerializedName("search")
    private ArticleSearchParams search;

    /**
     * Articles resulting from the search operation.
     */
    @SerializedName("results")
    private List<ArticleResult> results = new ArrayList<>();

    //    *********************** Constructors ***********************

    /**
     * Private constructor for article searched event
     */
    private ArticleSearchEvent() {
        // This constructor is private, but Gson calls it when deserializing. It is the only place
        // eventName is set, because eventName is transient and never read from JSON.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters & setters ***********************

    /**
     * A getter to access result of the article search event.
     *
     * @return the result of the search event
     */
    public List<ArticleResult> getResults() {
        // The list is returned as deserialized, not copied. It is empty when the payload has no
        // "results" key. Search parameters and the "id" date are kept but not exposed.
        return this.results;
    }

    //    *********************** Static POJO Classes ***********************

    /**
     * A static class representing search parameters of article.
     */
    private static final class ArticleSearchParams {

        /**
         * Search query.
         */
        @SerializedName("query")
        private String query;

        /**
         * Search locale.
         */
        @SerializedName("locale")
        private String locale;

        /**
         * Number of articles returned by search.
         */
        @SerializedName("limit")
        private int limit;
    }

    /**
     * A static class representing the article resulted from the search operation
     */
    public static final class ArticleResult {

        /**
         * Locale of the article.
         */
        @SerializedName("locale")
        private String locale;

        /**
         * Slug of the article.
         */
        @SerializedName("slug")
        private String slug;

        /**
         * Title of the article.
         */
        @SerializedName("title")
        private String title;

        //    *********************** Getters & Setters ***********************

        /**
         * A getter representing the locale of the resulted article.
         *
         * @return the locale
         */
        public final String getLocale() {
            // Locale, slug and title are filled only by Gson. There are no setters, so callers can
            // only read a result, and any field missing from the payload stays null.
            return this.locale;
        }

        /**
         * A getter representing the slug of the resulted article.
         *
         * @return the slug
         */
        public final String getSlug() {
            return this.slug;
        }

        /**
         * A getter representing the title of the resulted article.
         *
         * @return the title
         */
        public final String getTitle() {
            return this.title;
        }
    }
}
