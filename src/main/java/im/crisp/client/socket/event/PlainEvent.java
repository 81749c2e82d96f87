package im.crisp.client.socket.event;

/**
 * A bus event that not include error.
 */
public abstract class PlainEvent extends SocketEvent {
}
