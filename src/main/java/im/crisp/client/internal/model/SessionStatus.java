/*
 * Holds a session's state and the time it was set, and fills gaps on read so that getState and
 * getTimestamp never return null.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Status of a session (the "status" object of session:joined): {"state": "alive|dead",
 * "timestamp": ms}.
 */
public final class SessionStatus {

    /**
     * State of a session.
     */
    public enum State {
        /**
         * The SerializedName values map the lowercase JSON strings onto the constants. Any other
         * string leaves state null, which getState reads as ALIVE.
         */
        @SerializedName("alive")
        ALIVE,
        @SerializedName("dead")
        DEAD
    }

    @SerializedName("state")
    @Nullable
    private State state;

    @SerializedName("timestamp")
    @Nullable
    private Date timestamp;

    /**
     * Used by Gson.
     */
    public SessionStatus() {
    }

    /**
     * @return The state, ALIVE when missing.
     */
    @NonNull
    public State getState() {
        return state != null ? state : State.ALIVE;
    }

    /**
     * @return When the state was set; now when missing.
     */
    @NonNull
    public Date getTimestamp() {
        // A new Date on each call, so a missing timestamp reads as a different time every time.
        return timestamp != null ? timestamp : new Date();
    }
}
