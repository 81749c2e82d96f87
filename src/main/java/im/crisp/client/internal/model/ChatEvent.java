/*
 * Holds the website's chat settings as Gson fills them, and derives from the ask flags which
 * contact details the visitor is prompted for. Gson builds the object through the no-argument
 * constructor and leaves absent keys untouched, so the field initializers act as defaults. A
 * missing theme falls back to DEFAULT and "default", and messaging stays enabled unless the
 * payload turns it off. The nested ContactType names the two contact kinds and carries the picker
 * label of each.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.ui.util.ThemeUtils;

import java.util.EnumSet;

/**
 * Chat settings of the website (the "settings" object of the settings payload):
 * {"theme_color": "blue", "text_theme": "default", "tile_theme": "default",
 * "dead_mode_enabled": false, "metrics_displayed": true, "ask_email": true, "ask_phone": false,
 * "force_identify": false, "messaging_enabled": true}.
 */
public final class ChatEvent {

    /**
     * A kind of contact detail the visitor can leave.
     */
    public enum ContactType {
        EMAIL("email"),
        PHONE("phone");

        private final String label;

        ContactType(final String label) {
            this.label = label;
        }

        /**
         * @return The label of the identity picker option for this type.
         */
        @NonNull
        public String getLabel() {
            return label;
        }
    }

    @SerializedName("theme_color")
    public ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.DEFAULT;

    @SerializedName("text_theme")
    public String textTheme = "default";

    @SerializedName("tile_theme")
    public String tileTheme = "default";

    @SerializedName("dead_mode_enabled")
    public boolean deadModeEnabled;

    @SerializedName("metrics_displayed")
    public boolean metricsDisplayed;

    @SerializedName("ask_email")
    private boolean askEmail;

    @SerializedName("ask_phone")
    private boolean askPhone;

    @SerializedName("force_identify")
    private boolean forceIdentify;

    /**
     * Defaults to true, unlike the other flags, which stay false when their key is missing.
     */
    @SerializedName("messaging_enabled")
    private boolean messagingEnabled = true;

    /**
     * Used by Gson.
     */
    public ChatEvent() {
    }

    /**
     * @return The contact types the visitor is asked for: EMAIL if asked, PHONE if asked.
     */
    @NonNull
    public EnumSet<ContactType> getContactTypes() {
        // Built fresh from the two flags on each call. Example: askEmail true and askPhone false
        // gives {EMAIL}. Both false gives an empty set, matching isContactEnabled returning false.
        final EnumSet<ContactType> contactTypes = EnumSet.noneOf(ContactType.class);
        if (askEmail) {
            contactTypes.add(ContactType.EMAIL);
        }
        if (askPhone) {
            contactTypes.add(ContactType.PHONE);
        }
        return contactTypes;
    }

    /**
     * @return Whether any contact type is asked for.
     */
    public boolean isContactEnabled() {
        return askEmail || askPhone;
    }

    /**
     * @return Whether the visitor must leave a contact detail.
     */
    public boolean isForced() {
        return forceIdentify;
    }

    /**
     * @return Whether the visitor may send messages.
     */
    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }
}
