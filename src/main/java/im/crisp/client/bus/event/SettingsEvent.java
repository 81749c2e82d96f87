package im.crisp.client.bus.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.Channels;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.socket.event.ErrorEvent;
import im.crisp.client.gson.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Settings event.
 */
public final class SettingsEvent extends ErrorEvent {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "settings";

    //    *********************** Attributes ***********************

    /**
     * The channels of the website.
     */
    @SerializedName("channels")
    public Channels channels;

    /**
     * The domain attached to the website.
     */
    @SerializedName("domain")
    public String domain;

    /**
     * The mailer of the website.
     */
    @SerializedName("mailer")
    public String mailer;

    /**
     * Whether the website is currently online.
     */
    @SerializedName("online")
    public boolean online;

    /**
     * The operators associated with the website.
     */
    @SerializedName("operators")
    public List<Operator> operators;

    /**
     * The current chat settings.
     */
    @SerializedName("settings")
    public ChatEvent settings;

    /**
     * Whether the website is currently on a trial period.
     */
    @SerializedName("trial")
    public boolean trial;

    /**
     * The current website identifier.
     */
    @SerializedName("website")
    public String website;

    //    *********************** Constructors ***********************

    /**
     * Public constructor for settings event
     */
    public SettingsEvent() {
        // Gson needs this public no-arg constructor. The fields are public and read directly, for
        // example settings in SessionJoinedEvent.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Events ***********************

    /**
     * Serializes this object through gson
     *
     * @param os java object output-stream
     * @throws IOException thrown if writing fails
     */
    private void writeObject(final ObjectOutputStream os) throws IOException {
        // All of this class's fields go out as one JSON string, and no default field data is
        // written. writeUTF rejects text that encodes to more than 65535 bytes.
        os.writeUTF(GsonProvider.getCompactGson().toJson(this));
    }

    /**
     * Deserializes this object through gson
     *
     * @param is java object input-stream
     * @throws IOException thrown if reading fails
     * @throws ClassNotFoundException declared by the serialization contract
     */
    private void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException {
        // Deserializes object using gson
        final SettingsEvent event = GsonProvider.getCompactGson().fromJson(is.readUTF(), SettingsEvent.class);

        // Copy object; eventName is transient, so it is re-assigned
        eventName = EVENT_NAME;
        // Every Gson-mapped field must be copied, or it reverts to its default. error belongs to
        // ErrorEvent, and Java serialization restores it from that class's own data.
        channels = event.channels;
        domain = event.domain;
        mailer = event.mailer;
        online = event.online;
        operators = event.operators;
        settings = event.settings;
        trial = event.trial;
        website = event.website;
    }
}
