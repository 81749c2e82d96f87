package im.crisp.client.bus.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;

import java.util.Date;

/**
 *
 * Command that searches for animations
 *
 */
public final class AnimationList extends PlainEvent {
    /**
     * The server command name
     */
    public static final String EVENT_NAME = "media:animation:list";

    /**
     * The creation date of the query
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * Define the source of the animation command
     */
    @SerializedName("from")
    private final String from = "visitor";

    /**
     * The list query for animation media
     */
    @SerializedName("list")
    private ListQuery list;

    /**
     * A list query for animation media
     */
    private static final class ListQuery {
        /**
         * A search query if any are specified
         */
        @SerializedName("query")
        private String query;

        /**
         * The result page
         */
        @SerializedName("page")
        private final int page = 1;

        /**
         * Construct a list query object, specific for animation media search
         * @param query the text query
         */
        private ListQuery(@Nullable String query) {
            // A null query means no search text. The page is always 1, so only the first result
            // page is ever requested.
            this.query = query;
        }
    }


    /**
     * Construct an animation list query
     * @param query the search query
     */
    public AnimationList(@NonNull String query) {
        // Chaining to the private constructor sets the event name before the payload fields are
        // filled.
        this();

        // The creation time is serialized under "id" and acts as the identifier of this list
        // request.
        this.createdAt = new Date();

        // An empty query becomes null, so an empty search sends no query text. A null argument
        // throws here because length() is called on it.
        if (query.length() <= 0) {
            query = null;
        }

        this.list = new ListQuery(query);
    }

    /**
     * Default constructor
     */
    private AnimationList() {
        eventName = EVENT_NAME;
    }
}
