/*
 * Wraps the session's StorageState and creates it lazily. The first getState call on a missing
 * state stores an empty one, so later calls return that same instance and changes made to it are
 * kept.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.storage.StorageState;

/**
 * Storage of a session (the "storage" object of session:joined): {"state": {...}}.
 */
public final class Storage {

    @SerializedName("state")
    private StorageState state;

    /**
     * Used by Gson.
     */
    public Storage() {
    }

    /**
     * @return The storage state, created empty when missing.
     */
    @NonNull
    public StorageState getState() {
        if (state == null) {
            state = new StorageState();
        }
        return state;
    }
}
