/*
 * Represents who wrote a message. The public constructor always builds a participant key, and
 * website() builds the only key of the website type. Equality and hashing both go through
 * isWebsite(). All website keys are equal to one another and hash to 0, while participant keys
 * compare by user id alone and ignore the nickname.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Identifies the participant who wrote a message (the "user" object of a message): an operator
 * by its user id, or the website itself (bot and automated messages).
 */
public final class OperatorKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TYPE_PARTICIPANT = "participant";
    private static final String TYPE_WEBSITE = "website";

    @SerializedName("nickname")
    @Nullable
    private final String nickname;

    @SerializedName("user_id")
    @Nullable
    private final String userId;

    @SerializedName("type")
    @NonNull
    private final String type;

    public OperatorKey(@Nullable final String nickname, @Nullable final String userId) {
        this(nickname, userId, TYPE_PARTICIPANT);
    }

    private OperatorKey(@Nullable final String nickname, @Nullable final String userId, @NonNull final String type) {
        this.nickname = nickname;
        this.userId = userId;
        this.type = type;
    }

    /**
     * @return The key of the website participant (no user id): messages sent by the website
     * itself, shown with the bot avatar.
     */
    @NonNull
    public static OperatorKey website() {
        return new OperatorKey(null, null, TYPE_WEBSITE);
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    /**
     * @return {@code true} for the website participant, which has no user id.
     */
    public boolean isWebsite() {
        // Either test makes a key the website, so a participant key built with a null user id also
        // counts as the website; because of this, equals and hashCode can dereference userId
        // without a null check.
        return userId == null || TYPE_WEBSITE.equals(type);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OperatorKey)) {
            return false;
        }
        final OperatorKey other = (OperatorKey) o;
        // A website key never equals a participant key, and two website keys are equal whatever
        // their nicknames.
        if (isWebsite() || other.isWebsite()) {
            return isWebsite() == other.isWebsite();
        }
        return userId.equals(other.userId);
    }

    @Override
    public int hashCode() {
        return isWebsite() ? 0 : userId.hashCode();
    }
}
