package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.ErrorEvent;

/**
 * Event informing about website users availability.
 */
public final class WebsiteUsersAvailableEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "website:users:available";

    //    *********************** Attributes ***********************

    /**
     * Say if website users are available or not.
     */
    @SerializedName(value = "available")
    private boolean available;

    //    *********************** Constructors ***********************

    /**
     * Public constructor for website users available event
     *
     * @param available say if website users are available or not
     */
    public WebsiteUsersAvailableEvent(boolean available) {
        // This is the only constructor, and it takes an argument. Gson, with no no-arg constructor
        // available, allocates instances without running it, so eventName is set only on objects
        // built here.
        super.eventName = EVENT_NAME;
        this.available = available;
    }



    //    *********************** Getters & setters ***********************

    public final boolean getAvailable() {
        return available;
    }
}
