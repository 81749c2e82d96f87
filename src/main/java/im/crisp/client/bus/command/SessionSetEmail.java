package im.crisp.client.bus.command;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.socket.event.PlainEvent;

/**
 * Command to update the email of the session user
 */
public final class SessionSetEmail extends PlainEvent {
    /**
     * The Crisp API event name.
     */
    public static final String EVENT_NAME = "session:set_email";

    /**
     * The visitor's email.
     */
    @SerializedName("email")
    private final String email;

    /**
     * The visitor's email update event.
     *
     * @param email the new email to update with
     */
    public SessionSetEmail(@NonNull final String email) {
        // The email is sent exactly as given; this class does no format check or normalisation.
        eventName = EVENT_NAME;
        this.email = email;
    }
}
