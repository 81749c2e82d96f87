package im.crisp.client.internal.data.content;

import java.io.Serializable;

/**
 * Payload of {@code CrispBus.Listener.onGalleryRequested}: the content of the long-pressed image
 * message, which the gallery opens on. {@link ChatEvent} implements it.
 */
public interface UserIdentity extends Serializable {
}
