/*
 * Describes a website-side message sender, filled by Gson or the constructors, and is also
 * Serializable. Identity is the user id alone: equals and hashCode ignore name and avatar. Two
 * operators with null ids are equal, and that includes every bot built by getBot. getBot reads the
 * website name from the DataCache settings only once Crisp has a context.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.ui.util.TextHelper;

import java.io.Serializable;
import java.net.URL;

/**
 * An operator of the website. JSON: {"user_id": "...", "name": "...", "avatar": "http://..."}.
 * Two operators are equal when they have the same user id.
 */
public final class Operator implements Sender, Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("name")
    public String name;

    @SerializedName("avatar")
    @Nullable
    public String avatar;

    /**
     * Used by Gson.
     */
    public Operator() {
    }

    public Operator(@Nullable final String userId, @Nullable final String name, @Nullable final String avatar) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * @return The website itself as an operator (no user id, no avatar URL), named after the
     * website when settings are known. Used for bot and automated messages.
     */
    @NonNull
    public static Operator getBot() {
        // The name stays null when there is no context or no cached settings yet, so the bot can
        // be unnamed.
        String name = null;
        if (Crisp.getContext() != null) {
            final SettingsEvent settings = DataCache.getInstance().getSettings();
            if (settings != null) {
                name = settings.website;
            }
        }
        return new Operator(null, name, null);
    }

    /**
     * @return The avatar URL, or {@code null} if missing or malformed.
     */
    @Nullable
    public URL getAvatar() {
        // The avatar string is parsed on each call. The field keeps the raw value as received.
        return TextHelper.toUrl(avatar);
    }

    @Override
    public boolean isUser() {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Operator)) {
            return false;
        }
        final Operator other = (Operator) o;
        // Null-safe comparison: a null id equals only another null id.
        return userId != null ? userId.equals(other.userId) : other.userId == null;
    }

    @Override
    public int hashCode() {
        // Returning 0 for a null id keeps hashCode consistent with equals.
        return userId != null ? userId.hashCode() : 0;
    }
}
