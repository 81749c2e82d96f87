/*
 * Common base of all message contents; it adds only Serializable and a fixed serialVersionUID,
 * which each subclass also declares.
 */
package im.crisp.client.internal.data.content;

import java.io.Serializable;

/**
 * Content of a message. Each concrete content class is bound to one
 * {@link im.crisp.client.internal.data.Message.MessageType} (see its TYPE_TO_CLASS and
 * CLASS_TO_TYPE maps). Contents are cached with their message through Java serialization.
 */
public abstract class MessageContent implements Serializable {

    private static final long serialVersionUID = 1L;
}
