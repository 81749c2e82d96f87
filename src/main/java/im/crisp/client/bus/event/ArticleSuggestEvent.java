package im.crisp.client.bus.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpdesk article suggested event.
 */
public final class ArticleSuggestEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    /**
     * Article suggested event name
     */
    public static final String EVENT_NAME = "helpdesk:article:suggested";

    //    *********************** Attributes ***********************

    /**
     * Identifier of the event, as a date.
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * Suggest parameters given to the event.
     */
    @SerializedName("suggest")
    private SuggestParams suggest;

    /**
     * Article slugs resulting from the suggest operation.
     */
    @SerializedName("results")
    private List<String> results = new ArrayList<>();

    //    *********************** Constructors ***********************

    /**
     * Private constructor for article suggested event
     */
    private ArticleSuggestEvent() {
        // Gson calls this private no-arg constructor while deserializing, which sets the transient
        // eventName. Without it, eventName would stay null.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters & setters ***********************

    /**
     * A getter to access result of the article suggested event.
     *
     * @return the result of the suggested event
     */
    @NonNull
    public List<String> getResults() {
        // The deserialized list of slugs is returned as is. Changes made through it are visible to
        // getFirstResult.
        return this.results;
    }

    /**
     * Return the first article slug, or null if not available.
     *
     * @return the first article slug, or null if not available
     */
    @Nullable
    public String getFirstResult() {
        // An empty list, or a payload without results, yields null; otherwise the first slug is
        // returned in server order.
        return (this.results.isEmpty()) ? null : this.results.get(0);
    }

    //    *********************** Static POJO Classes ***********************

    /**
     * A static nested class representing the suggest parameters for article search
     */
    private static final class SuggestParams {

        /**
         *Excerpt of the phrase.
         */
        @SerializedName("part")
        private String part;

        /**
         * Suggest request locale.
         */
        @SerializedName("locale")
        private String locale;

        /**
         *Number of articles returned by search.
         */
        @SerializedName("limit")
        private int limit;
    }
}
