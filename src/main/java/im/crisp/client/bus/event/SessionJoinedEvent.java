package im.crisp.client.bus.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.model.Identity;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.model.ResponseMetrics;
import im.crisp.client.internal.model.SessionContext;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.Storage;
import im.crisp.client.internal.data.storage.StorageState;
import im.crisp.client.internal.model.Sync;
import im.crisp.client.socket.event.ErrorEvent;
import im.crisp.client.gson.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Session joined event.
 */
public final class SessionJoinedEvent extends ErrorEvent implements Serializable {

    //    *********************** Constants ***********************

    public static final String EVENT_NAME = "session:joined";

    //    *********************** Attributes ***********************

    /**
     * The session id that has been joined.
     */
    @SerializedName("session_id")
    private String sessionId;

    /**
     * The session hash.
     */
    @SerializedName("session_hash")
    private String sessionHash;

    /**
     * The last recorded time the user has been active.
     */
    @SerializedName("last_active")
    private Date lastActive;

    /**
     * The buster value related to the current session.
     */
    @SerializedName("buster")
    private long buster;

    /**
     * Whether this session has been initiated.
     */
    @SerializedName("initiated")
    private boolean initiated;

    /**
     * Whether current session has been established over a socket.
     */
    @SerializedName("socket")
    private boolean socket;

    /**
     * The identified user email
     */
    @Nullable
    private String email;

    /**
     * The identified user phone number
     */
    @Nullable
    private String phone;

    /**
     * The identified user nickname
     */
    @Nullable
    private String nickname;

    /**
     * The identified user URL
     */
    @Nullable
    private URL url;

    /**
     * An optional identity object.
     */
    @Nullable
    private Identity identity;

    /**
     * User segments.
     */
    @SerializedName("segments")
    private List<String> segments;

    /**
     * A key/value object of arbitrary data associated with the session.
     */
    @SerializedName("data")
    private JsonObject data;

    /**
     * Whether users are available.
     */
    @SerializedName("users_available")
    private boolean usersAvailable;

    /**
     * The last time users have been available.
     */
    @SerializedName("last_available")
    private Date lastAvailable;

    /**
     * The response metrics.
     */
    @SerializedName("response_metrics")
    private ResponseMetrics responseMetrics;

    /**
     * The number of operators.
     */
    @SerializedName("count_operators")
    private int countOperators;

    /**
     * A list of the currently active operators.
     */
    @SerializedName("active_operators")
    private List<Operator> activeOperators;

    /**
     * The session status.
     */
    @Nullable
    @SerializedName("status")
    private SessionStatus status;

    /**
     * The storage associated with the session.
     */
    @SerializedName("storage")
    @NonNull
    private Storage storage;

    /**
     * The sync information of the session.
     */
    @SerializedName("sync")
    private Sync sync;

    /**
     * The context of the session.
     */
    @SerializedName("context")
    private SessionContext context;

    //    *********************** Constructors ***********************

    /**
     * Public constructor for session joined event
     */
    public SessionJoinedEvent() {
        // Gson uses this constructor. After deserialization, storage and its state must be present
        // for the flag methods, which read them without null checks.
        super.eventName = EVENT_NAME;
    }

    //    *********************** Private helper ***********************

    /**
     * Applies flags (pending and authorized) to user identity
     */
    private void applyFlags() {
        // Both calls share one flags object: the first creates it if missing, and the second
        // reuses it. Result: pending = true and authorized = true.
        this.updatePending(true);
        this.updateAuthorized(true);
    }

    /**
     * Updates the pending flag in the storage, creating the storage flags if missing
     *
     * @param pending the flag value
     */
    private void updatePending(final boolean pending) {
        // storage and its state must be non-null here. Only the flags object is created lazily.
        final StorageState storageState = this.storage.getState();

        // Retrieves or instantiates storage flags
        StorageState.StorageFlags storageFlags = storageState.getFlags();
        // The flags are attached on first use, so later getFlags calls return the same object.
        if (storageFlags == null) {
            storageFlags = new StorageState.StorageFlags();
            storageState.setFlags(storageFlags);
        }

        storageFlags.setPending(pending);
    }

    /**
     * Updates the authorized flag in the storage, creating the storage flags if missing
     *
     * @param authorized the flag value
     */
    private void updateAuthorized(final boolean authorized) {
        final StorageState storageState = this.storage.getState();

        // Retrieves or instantiates storage flags
        StorageState.StorageFlags storageFlags = storageState.getFlags();
        if (storageFlags == null) {
            storageFlags = new StorageState.StorageFlags();
            storageState.setFlags(storageFlags);
        }

        storageFlags.setAuthorized(authorized);
    }

    /**
     * Clears the storage flags
     */
    private void clearFlags() {
        final StorageState storageState = this.storage.getState();

        // Retrieves or instantiates storage flags
        StorageState.StorageFlags storageFlags = storageState.getFlags();
        // Flags are created even when they are only about to be cleared. Afterwards the state
        // always holds a flags object.
        if (storageFlags == null) {
            storageFlags = new StorageState.StorageFlags();
            storageState.setFlags(storageFlags);
        }

        // Clear storage flags
        storageFlags.clear();
    }

    /**
     * It's used to make sure the set of contacts from settings are respected
     *
     * @return whether the contact data satisfies the settings
     */
    private boolean isContactAllowed() {
        // Missing cached settings, or disabled contact, count as not allowed. setOnlineState turns
        // that into pending = true.
        final SettingsEvent settingsEvent = DataCache.getInstance().getSettings();
        if (settingsEvent == null || !settingsEvent.settings.isContactEnabled()) {
            return false;
        }

        // Check if we have any email or phone, depending on contact settings
        for (final ChatEvent.ContactType contactType : settingsEvent.settings.getContactTypes()) {
            switch (contactType) {
                case EMAIL -> {
                    // EMAIL fails when an email is set but the flags are not authorized. A null
                    // email passes.
                    if (this.email != null && !this.isAuthorized()) {
                        return false;
                    }
                }
                case PHONE -> {
                    // PHONE fails while no phone is set, whatever the authorized flag.
                    if (this.phone == null) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Serializes this object through gson
     *
     * @param os java object output-stream
     * @throws IOException thrown if writing fails
     */
    private void writeObject(final ObjectOutputStream os) throws IOException {
        // The whole object is written as one JSON string, and no default field data is written for
        // this class. writeUTF throws UTFDataFormatException once the encoded string exceeds 65535
        // bytes.
        os.writeUTF(GsonProvider.getCompactGson().toJson(this));
    }

    /**
     * Deserializes this object through gson
     *
     * @param is java object input-stream
     * @throws IOException            thrown if reading fails
     * @throws ClassNotFoundException declared by the serialization contract
     */
    private void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException {
        // readObject must fill this instance rather than return a new one. So the JSON goes into a
        // temporary event whose fields are copied over.
        final SessionJoinedEvent event = GsonProvider.getCompactGson().fromJson(is.readUTF(), SessionJoinedEvent.class);

        // Copy object; eventName is transient, so it is re-assigned
        eventName = EVENT_NAME;
        // Every Gson-mapped field must be copied here. A field left out comes back at its Java
        // default after deserialization.
        sessionId = event.sessionId;
        sessionHash = event.sessionHash;
        lastActive = event.lastActive;
        buster = event.buster;
        initiated = event.initiated;
        socket = event.socket;
        // email, phone, nickname, url and identity have no @SerializedName. Gson uses their Java
        // field names as JSON keys.
        email = event.email;
        phone = event.phone;
        nickname = event.nickname;
        url = event.url;
        identity = event.identity;
        segments = event.segments;
        data = event.data;
        usersAvailable = event.usersAvailable;
        lastAvailable = event.lastAvailable;
        responseMetrics = event.responseMetrics;
        countOperators = event.countOperators;
        activeOperators = event.activeOperators;
        status = event.status;
        storage = event.storage;
        sync = event.sync;
        context = event.context;

        // ErrorEvent's own serialized data is restored before this method runs. This line replaces
        // that error with the one from the JSON.
        super.error = event.error;
    }

    //    *********************** Public API ***********************

    /**
     * Sets the visitor's email connected to this session.
     *
     * @param email the visitor's email
     */
    public void setEmail(@Nullable final String email) {
        // Setting an email, even to null, sets both pending and authorized to true.
        this.email = email;

        // Apply flags
        this.applyFlags();
    }

    /**
     * Sets the visitor's phone number connected to this session.
     *
     * @param phone the visitor's phone number
     */
    public void setPhone(@Nullable final String phone) {
        // As with setEmail, any call, including null, sets pending and authorized to true.
        this.phone = phone;

        // Apply flags
        this.applyFlags();
    }

    /**
     * Updates the storage flags according to the online state.
     *
     * @param online is online or not
     */
    public final void setOnlineState(final boolean online) {
        // Online clears only authorized; offline calls clear() on the flags. This must come before
        // isContactAllowed, because its EMAIL check reads authorized.
        if (online) {
            this.updateAuthorized(false);
        } else {
            this.clearFlags();
        }

        // Update pending flag
        this.updatePending(!this.isContactAllowed());
    }

    /**
     * Return whether user identity is pending.
     *
     * @return whether user identity is pending
     */
    public final boolean isPending() {
        // Missing flags read as not pending, and nothing is created here.
        final StorageState storageState = this.storage.getState();
        final StorageState.StorageFlags storageFlags = storageState.getFlags();
        if (storageFlags != null) {
            return storageFlags.isPending();
        }

        return false;
    }

    /**
     * Return whether user is authorized or not.
     *
     * @return whether user is authorized or not
     */
    public final boolean isAuthorized() {
        // Missing flags read as not authorized, and nothing is created here.
        final StorageState storageState = this.storage.getState();
        final StorageState.StorageFlags storageFlags = storageState.getFlags();
        if (storageFlags != null) {
            return storageFlags.isAuthorized();
        }

        return false;
    }

    /**
     * It's used to make sure client is ready to send messages or not.
     *
     * @return is everything properly set to start sending messages or not
     */
    public final boolean isReady() {
        // The check short-circuits. It reaches the settings only when isContactAllowed is true,
        // which requires cached settings, provided the cache still holds them.
        return this.isContactAllowed() && DataCache.getInstance().getSettings().settings.isMessagingEnabled();
    }

    //    *********************** Getters ***********************

    public final long getBuster() {
        // This is 0 when "buster" is absent, because the field is a primitive long.
        return buster;
    }

    public final String getNickname() {
        return nickname;
    }

    public final List<Operator> getActiveOperators() {
        return activeOperators;
    }

    public Date getLastAvailable() {
        return lastAvailable;
    }

    public void setLastAvailable(Date lastAvailable) {
        this.lastAvailable = lastAvailable;
    }

    public final ResponseMetrics getResponseMetrics() {
        return responseMetrics;
    }

    public final String getSessionHash() {
        return sessionHash;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final SessionStatus getStatus() {
        return status;
    }

    public final boolean getUsersAvailable() {
        return usersAvailable;
    }

    public final void setUsersAvailable(boolean usersAvailable) {
        this.usersAvailable = usersAvailable;
    }

}
