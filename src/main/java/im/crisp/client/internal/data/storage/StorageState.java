/*
 * Gson model of a session's stored visitor state, whose only serialized member is the flags
 * object. Flags stay null until they are set or present in the JSON, so callers of getFlags must
 * handle null. StorageFlags holds two booleans with their own setters, and clear resets both. The
 * two enums name the possible states of game and identity fields.
 */
package im.crisp.client.internal.data.storage;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * State kept in a session's storage: {"flags": {"pending": bool, "authorized": bool}}.
 */
public final class StorageState {

    /**
     * Identity flags of the visitor.
     */
    public static final class StorageFlags {

        /**
         * The visitor's contact detail is still awaited.
         */
        @SerializedName("pending")
        private boolean pending;

        /**
         * The visitor's contact detail was given.
         */
        @SerializedName("authorized")
        private boolean authorized;

        /**
         * Both flags start false, which is the same state clear() restores.
         */
        public StorageFlags() {
        }

        public boolean isPending() {
            return pending;
        }

        /**
         * The flags are independent: setting one never changes the other, so pending and
         * authorized can both be true at once.
         */
        public void setPending(final boolean pending) {
            this.pending = pending;
        }

        public boolean isAuthorized() {
            return authorized;
        }

        public void setAuthorized(final boolean authorized) {
            this.authorized = authorized;
        }

        /**
         * Resets both flags.
         */
        public void clear() {
            pending = false;
            authorized = false;
        }
    }

    /**
     * State of a game field (gson/GameAdapter: "default", false, null).
     */
    public enum GameFieldValue {
        POSSIBLE,
        ALREADY_PLAYED_OR_DECLINED
    }

    /**
     * State of an identity field (gson/IdentityAdapter: false, "default", "email", "phone").
     */
    public enum IdentityValue {
        PROVIDED_OR_NOT_REQUIRED,
        UNDECIDED,
        EMAIL,
        PHONE
    }

    @SerializedName("flags")
    @Nullable
    private StorageFlags flags;

    /**
     * Used by Gson.
     */
    public StorageState() {
    }

    @Nullable
    public StorageFlags getFlags() {
        return flags;
    }

    public void setFlags(@Nullable final StorageFlags flags) {
        this.flags = flags;
    }
}
