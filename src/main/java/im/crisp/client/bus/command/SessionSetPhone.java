package im.crisp.client.bus.command;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;

/**
 * Command to update the phone number of the session user
 */
public final class SessionSetPhone extends PlainEvent {
    /**
     * The Crisp API event name
     */
    public static final String EVENT_NAME = "session:set_phone";

    /**
     * The visitor's phone.
     */
    @SerializedName("phone")
    private final String phone;

    /**
     * The visitor's phone update event.
     *
     * @param phone the new phone to update with
     */
    public SessionSetPhone(@NonNull final String phone) {
        // The phone number is sent exactly as given; this class does no format check or
        // normalisation.
        eventName = EVENT_NAME;
        this.phone = phone;
    }
}
