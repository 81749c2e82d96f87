package im.crisp.client.internal.model;

/**
 * The "context" object of session:joined. The client reads none of its keys; it is kept so that the
 * session round-trips through its Gson persistence.
 */
public final class SessionContext {

    /**
     * Used by Gson.
     */
    public SessionContext() {
    }
}
