package im.crisp.client.internal.model;

/**
 * The owner of an avatar shown next to a message.
 */
public interface Sender {

    /**
     * @return {@code true} for the visitor, {@code false} for an operator or the website.
     */
    boolean isUser();
}
