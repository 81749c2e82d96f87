package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.socket.event.ErrorEvent;

import java.util.Date;
import java.util.List;

/**
 * Media animations listed event.
 */
public final class MediaAnimationsEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    /**
     * Animations listed event name
     */
    public static final String EVENT_NAME = "media:animation:listed";

    //    *********************** Attributes ***********************

    /**
     * Identifier of the event, as a date.
     */
    @SerializedName("id")
    private Date createdAt;

    /**
     * Animations resulting from the listing operation.
     */
    @SerializedName("results")
    private List<Animation> results;

    //    *********************** Constructors ***********************

    /**
     * Private constructor for media animations listed event
     */
    private MediaAnimationsEvent() {
        // Gson calls this private constructor when building the event from JSON. It is what gives
        // the event its name.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Getters & setters ***********************

    /**
     * A getter to access result of the media animations listed event.
     *
     * @return the listed animations
     */
    public List<Animation> getResults() {
        // The animations are returned as deserialized, with no copy. The list is null when
        // "results" is absent.
        return this.results;
    }

}
