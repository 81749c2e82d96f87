/*
 * Holds one chat message: its content, fingerprint id, sender, origin, link previews, timestamp,
 * type, and the read and delivery flags. The constructor builds the acknowledged form received
 * from the relay, fromContent the visitor's outgoing form, and createLocal the placeholders the
 * chat adds itself. Those placeholders read settings and the current operator from DataCache when
 * a context exists. MessageType's two maps tie wire types to content classes, so a content object
 * alone decides its type. Delivery is tracked by the pending and sending flags, which isFailed,
 * isSending and isSynced read in combination, while setSendDate starts a new attempt.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.internal.data.content.TextContent;
import im.crisp.client.internal.data.content.TextMessageModel;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.model.Preview;
import im.crisp.client.ui.util.DeviceInfo;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message, as received from the relay, sent by the visitor, or created locally (welcome
 * message, contact request, compose placeholder). Cached by DataCache through Java
 * serialization.
 * <br>
 * The id of a message is its fingerprint. Local placeholders use the sentinel ids of
 * {@link DeviceInfo}: -10001 welcome, -10002 contact request (identity picker), -10003 compose
 * placeholder (typing bubble).
 * <br>
 * Delivery state of the visitor's messages: a message being sent is pending and sending; the
 * relay's acknowledgement clears both; a pending message that is not acknowledged in time stops
 * sending and is then failed, until it is sent again.
 */
public final class Message implements Serializable {

    /**
     * Kept fixed so that messages already serialized into the cache stay readable after compatible
     * field changes; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type of a preview list, for Gson.
     */
    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<Preview>>() {}.getType();

    /**
     * Origin of a message: a class wrapping {@link OriginType}, written as its wire string.
     */
    public static final class MessageOrigin implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Known origins and their wire strings.
         */
        public enum OriginType {
            CHAT("chat");

            private final String name;

            OriginType(final String name) {
                this.name = name;
            }

            @NonNull
            public String getName() {
                return name;
            }

            @NonNull
            static OriginType fromName(@Nullable final String name) {
                // Linear search over the constants; matching is exact and case-sensitive.
                for (OriginType type : values()) {
                    if (type.name.equals(name)) {
                        return type;
                    }
                }
                // A null or unknown name throws, and for a null name the message reads "null".
                throw new EnumConstantNotPresentException(OriginType.class, String.valueOf(name));
            }
        }

        @NonNull
        private final OriginType type;

        public MessageOrigin(@NonNull final OriginType type) {
            this.type = type;
        }

        /**
         * @param name The wire string of the origin.
         * @throws EnumConstantNotPresentException for an unknown origin.
         */
        public MessageOrigin(@Nullable final String name) {
            this.type = OriginType.fromName(name);
        }

        @NonNull
        public OriginType getType() {
            return type;
        }

        /**
         * @return The wire string of the origin, e.g. "chat".
         */
        @NonNull
        public String getName() {
            return type.getName();
        }

        @Override
        public boolean equals(final Object o) {
            // Equality compares only the origin type, consistent with hashCode.
            return o instanceof MessageOrigin && ((MessageOrigin) o).type == type;
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }
    }

    /**
     * Who sent a message.
     */
    public enum MessageSender {
        /**
         * SerializedName gives Gson the lower-case wire strings.
         */
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    /**
     * Type of a message, bound to its content class.
     */
    public enum MessageType {
        /**
         * Each constant carries its wire string twice: once for Gson and once as key.
         */
        @SerializedName("text")
        TEXT("text"),
        @SerializedName("file")
        FILE("file"),
        @SerializedName("animation")
        ANIMATION("animation"),
        @SerializedName("audio")
        AUDIO("audio"),
        @SerializedName("picker")
        PICKER("picker"),
        @SerializedName("field")
        FIELD("field");

        /**
         * Content class of each type. An audio message carries a file's content.
         */
        public static final Map<MessageType, Class<? extends MessageContent>> TYPE_TO_CLASS;

        /**
         * Type of each content class; the inverse of {@link #TYPE_TO_CLASS}, where a file's content
         * stays FILE.
         */
        public static final Map<Class<? extends MessageContent>, MessageType> CLASS_TO_TYPE;

        static {
            // EnumMap iterates in declaration order, so FILE is visited before AUDIO in the loop
            // below.
            final Map<MessageType, Class<? extends MessageContent>> typeToClass = new EnumMap<>(MessageType.class);
            typeToClass.put(TEXT, TextContent.class);
            typeToClass.put(FILE, ChatEvent.class);
            typeToClass.put(ANIMATION, Animation.class);
            // AUDIO shares ChatEvent with FILE, so the reverse map cannot tell them apart.
            typeToClass.put(AUDIO, ChatEvent.class);
            typeToClass.put(PICKER, IdentityPickMessage.class);
            typeToClass.put(FIELD, TextMessageModel.class);
            final Map<Class<? extends MessageContent>, MessageType> classToType = new HashMap<>();
            for (Map.Entry<MessageType, Class<? extends MessageContent>> entry : typeToClass.entrySet()) {
                // putIfAbsent keeps the first type for each class, so ChatEvent maps to FILE and
                // never to AUDIO.
                classToType.putIfAbsent(entry.getValue(), entry.getKey());
            }
            // Wrapped as read-only, so no caller can change the bindings.
            TYPE_TO_CLASS = Collections.unmodifiableMap(typeToClass);
            CLASS_TO_TYPE = Collections.unmodifiableMap(classToType);
        }

        private final String key;

        MessageType(final String key) {
            this.key = key;
        }

        /**
         * @return The wire string of the type, e.g. "text".
         */
        @NonNull
        public String getKey() {
            return key;
        }
    }

    /**
     * Sentinel ids are read once from DeviceInfo when the class initializes.
     */
    private static final long WELCOME_ID = DeviceInfo.welcomeMessageId;
    private static final long CONTACT_REQUEST_ID = DeviceInfo.contactRequestMessageId;
    private static final long COMPOSE_ID = DeviceInfo.composeMessageId;

    /**
     * Not final: setContent can replace it after construction.
     */
    @NonNull
    private MessageContent content;
    private final long fingerprint;
    @NonNull
    private final MessageSender from;
    /**
     * Kept apart from from, so the sender side and whether the message is this visitor's own are
     * stored separately.
     */
    private final boolean isMe;
    @Nullable
    private final MessageOrigin origin;
    /**
     * Stored as an ArrayList, which is Serializable, and filled from a copy.
     */
    @Nullable
    private final ArrayList<Preview> preview;
    @NonNull
    private final Date timestamp;
    @NonNull
    private final MessageType type;
    private boolean read;
    @Nullable
    private final OperatorKey user;

    /**
     * The message awaits the relay's acknowledgement.
     */
    private boolean pending;
    /**
     * The current send attempt is still in flight.
     */
    private boolean sending;
    /**
     * When the current send attempt started.
     */
    @Nullable
    private Date sendDate;

    /**
     * Builds a message as it comes from the relay: acknowledged, nothing pending.
     */
    public Message(@NonNull final MessageContent content, final long fingerprint,
                   @NonNull final MessageSender from, final boolean isMe,
                   @Nullable final MessageOrigin origin, @Nullable final List<Preview> preview,
                   @NonNull final Date timestamp, @NonNull final MessageType type, final boolean read,
                   @Nullable final OperatorKey user) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        // Copying means later changes to the caller's list never reach the message.
        this.preview = preview != null ? new ArrayList<>(preview) : null;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        // Relay messages start synced, with no attempt in flight and no send date.
        this.pending = false;
        this.sending = false;
        this.sendDate = null;
    }

    //    *********************** Factories ***********************

    /**
     * Builds a message of the visitor, ready to be given to {@code CrispBus.sendMessage}: chat
     * origin, timestamped now, a new fingerprint, pending and sending.
     *
     * @param content The content; its class gives the message type.
     * @return The new message.
     * @throws IllegalArgumentException if the content class has no message type.
     */
    @NonNull
    public static Message fromContent(@NonNull final MessageContent content) {
        // Looked up by the exact runtime class, so a subclass of a bound content class finds no
        // type and throws.
        final MessageType type = MessageType.CLASS_TO_TYPE.get(content.getClass());
        if (type == null) {
            throw new IllegalArgumentException("No message type for " + content.getClass().getName());
        }
        final Date now = new Date();
        // The same Date serves as the timestamp, the seed of the fingerprint and the send date.
        final Message message = new Message(content, DeviceInfo.generateUniqueId(now),
                MessageSender.USER, true, new MessageOrigin(MessageOrigin.OriginType.CHAT), null,
                now, type, false, null);
        // Both flags are set, so isSending holds until the acknowledgement clears pending or the
        // attempt ends.
        message.pending = true;
        message.sending = true;
        message.sendDate = now;
        return message;
    }

    /**
     * @param text The typed text.
     * @return A new text message of the visitor (see {@link #fromContent(MessageContent)}).
     */
    @NonNull
    public static Message fromText(@NonNull final String text) {
        return fromContent(new TextContent(text));
    }

    /**
     * @param animation The chosen animation.
     * @return A new animation message of the visitor (see {@link #fromContent(MessageContent)}).
     */
    @NonNull
    public static Message fromAnimation(@NonNull final Animation animation) {
        return fromContent(animation);
    }

    /**
     * Builds the welcome message (id -10001) from the website: a text with the settings' text
     * theme title, dated at the given date (the chat uses {@link DeviceInfo#minDate}, so it stays
     * first with no date header).
     *
     * @param date The date of the message.
     * @return The welcome message.
     */
    @NonNull
    public static Message createWelcome(@NonNull final Date date) {
        return createLocal(WELCOME_ID, new TextContent(getWelcomeText()), MessageType.TEXT, date,
                OperatorKey.website());
    }

    /**
     * Builds the contact request (id -10002): an identity picker whose options are the contact
     * types enabled in the settings, labelled with {@code ContactType.getLabel()}.
     *
     * @param date The date of the message.
     * @return The contact request, or {@code null} when there are no settings or contact is
     * disabled.
     */
    @Nullable
    public static Message createContactRequest(@NonNull final Date date) {
        final SettingsEvent settings = getSettings();
        // No request without settings or with contact disabled.
        if (settings == null || settings.settings == null || !settings.settings.isContactEnabled()) {
            return null;
        }
        final List<IdentityPickMessage.IdentityOption> options = new ArrayList<>(2);
        for (im.crisp.client.internal.model.ChatEvent.ContactType contactType : settings.settings.getContactTypes()) {
            final String label = contactType.getLabel();
            // The label fills both text fields of each option, which starts unselected.
            options.add(new IdentityPickMessage.IdentityOption(label, label, false));
        }
        // Contact is enabled but no types are listed, so no picker is shown.
        if (options.isEmpty()) {
            return null;
        }
        final IdentityPickMessage picker = new IdentityPickMessage(null, null, options);
        return createLocal(CONTACT_REQUEST_ID, picker, MessageType.PICKER, date, OperatorKey.website());
    }

    /**
     * Builds the compose placeholder (id -10003), shown as a typing bubble at the end of the
     * list (dated {@link DeviceInfo#maxDate}), from the current operator when known.
     *
     * @return The compose placeholder.
     */
    @NonNull
    public static Message createComposePlaceholder() {
        // The website stays the author unless the cached current operator has a user id and the
        // cache also finds that operator.
        OperatorKey key = OperatorKey.website();
        final DataCache cache = getCache();
        if (cache != null) {
            final Operator operator = cache.getOperator();
            if (operator != null && operator.userId != null) {
                final OperatorKey operatorKey = new OperatorKey(operator.name, operator.userId);
                if (cache.findOperator(operatorKey) != null) {
                    key = operatorKey;
                }
            }
        }
        return createLocal(COMPOSE_ID, new TextContent(""), MessageType.TEXT, DeviceInfo.maxDate, key);
    }

    /**
     * Local placeholders come from the operator side and are synced, so the cache never puts them
     * in the pending list.
     */
    @NonNull
    private static Message createLocal(final long id, @NonNull final MessageContent content,
                                       @NonNull final MessageType type, @NonNull final Date date,
                                       @NonNull final OperatorKey user) {
        // Sent as OPERATOR, not the visitor's own, unread and without previews; the constructor
        // leaves pending false, so isSynced is true.
        return new Message(content, id, MessageSender.OPERATOR, false,
                new MessageOrigin(MessageOrigin.OriginType.CHAT), null, date, type, false, user);
    }

    @Nullable
    private static DataCache getCache() {
        // DataCache is consulted only once a context exists; before that, every lookup here yields
        // null.
        return Crisp.getContext() != null ? DataCache.getInstance() : null;
    }

    @Nullable
    private static SettingsEvent getSettings() {
        final DataCache cache = getCache();
        return cache != null ? cache.getSettings() : null;
    }

    @NonNull
    private static String getWelcomeText() {
        final Context context = Crisp.getContext();
        if (context == null) {
            // Without a context, the welcome text is empty.
            return "";
        }
        final SettingsEvent settings = getSettings();
        final String textTheme = settings != null && settings.settings != null ? settings.settings.textTheme : null;
        // Looked up by name, so a theme "x" gives "theme_text_x_chat". A null theme or a zero id
        // falls back to the default text.
        int resourceId = textTheme != null ? DeviceInfo.getStringResourceId("theme_text_" + textTheme + "_chat") : 0;
        if (resourceId == 0) {
            resourceId = R.string.theme_text_default_chat;
        }
        return context.getString(resourceId);
    }

    //    *********************** Accessors ***********************

    /**
     * @return The id of the message: its fingerprint, or a sentinel id for local placeholders.
     */
    public long getId() {
        // Same value as getFingerprint, which for placeholders holds the sentinel id.
        return fingerprint;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

    public void setContent(@NonNull final MessageContent content) {
        this.content = content;
    }

    @NonNull
    public MessageType getType() {
        return type;
    }

    @Nullable
    public MessageOrigin getOrigin() {
        return origin;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @return The participant who wrote the message; {@code null} for the visitor's own
     * messages.
     */
    @Nullable
    public OperatorKey getOperatorKey() {
        return user;
    }

    /**
     * @return The link preview of the message (the first of its previews), if any.
     */
    @Nullable
    public Preview getPreview() {
        // Only the first preview is used; an empty list counts as no preview.
        return preview != null && !preview.isEmpty() ? preview.get(0) : null;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isFromUser() {
        return from == MessageSender.USER;
    }

    public boolean isFromOperator() {
        return from == MessageSender.OPERATOR;
    }

    /**
     * @return {@code true} when written by an operator identified by a user id.
     */
    public boolean hasOperator() {
        // For an operator message, exactly one of hasOperator and isFromBot is true.
        return isFromOperator() && user != null && !user.isWebsite();
    }

    /**
     * @return {@code true} when written by the website itself (bot, local placeholders).
     */
    public boolean isFromBot() {
        // A null operator key on an operator message counts as the website.
        return isFromOperator() && (user == null || user.isWebsite());
    }

    /**
     * @return {@code true} for file messages, whose content is a {@link ChatEvent}.
     */
    public boolean isFile() {
        // Tested on the content's class, not on type, so AUDIO messages with ChatEvent content
        // count as files too.
        return content instanceof ChatEvent;
    }

    //    *********************** State ***********************

    public boolean isRead() {
        return read;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    /**
     * @return {@code true} when not read yet (by the operator for the visitor's messages, by the
     * visitor for the others).
     */
    public boolean isUnread() {
        // Unread simply means the read flag is false.
        return !read;
    }

    /**
     * Marks the message as awaiting (or no longer awaiting) the relay's acknowledgement.
     *
     * @param pending The pending state.
     */
    public void setPending(final boolean pending) {
        this.pending = pending;
    }

    /**
     * Marks the current send attempt as in flight, or as over.
     *
     * @param sending The sending state.
     */
    public void setSending(final boolean sending) {
        this.sending = sending;
    }

    /**
     * @return The start of the current send attempt; the timestamp when never sent from here.
     */
    @NonNull
    public Date getSendDate() {
        // Falls back to the timestamp for relay messages, which never set a send date.
        return sendDate != null ? sendDate : timestamp;
    }

    /**
     * Starts a new send attempt at the given date: the message is in flight again.
     *
     * @param sendDate The date of the attempt.
     */
    public void setSendDate(@Nullable final Date sendDate) {
        this.sendDate = sendDate;
        // A null date ends the attempt, so a message that is still pending then reads as failed.
        this.sending = sendDate != null;
    }

    /**
     * @return {@code true} when the relay has not acknowledged the message and no attempt is in
     * flight anymore.
     */
    public boolean isFailed() {
        // Taken together: pending false means synced, pending with sending means sending, and
        // pending without sending means failed.
        return pending && !sending;
    }

    /**
     * @return {@code true} while a send attempt is in flight (pending and not failed).
     */
    public boolean isSending() {
        // True only while both flags are set, so it is never true at the same time as isFailed.
        return pending && sending;
    }

    /**
     * @return {@code true} when the relay knows the message as it is: received from it,
     * acknowledged by it, or a local placeholder that is never sent.
     */
    public boolean isSynced() {
        // The sending flag is ignored here: once pending is cleared, the message is synced
        // whatever sending holds.
        return !pending;
    }
}
