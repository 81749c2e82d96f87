package im.crisp.client.internal.model;

/**
 * The "sync" object of session:joined. The client reads none of its keys; it is kept so that the
 * session round-trips through its Gson persistence.
 */
public final class Sync {

    /**
     * Used by Gson.
     */
    public Sync() {
    }
}
