package im.crisp.client.internal.model;

/**
 * The "identity" object of session:joined. The client reads none of its keys; it is kept so that the
 * session round-trips through its Gson persistence.
 */
public final class Identity {

    /**
     * Used by Gson.
     */
    public Identity() {
    }
}
