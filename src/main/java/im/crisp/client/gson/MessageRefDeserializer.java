/*
 * Builds a MessageUpdatedEvent that carries only a fingerprint and new content. It depends on
 * DataCache to know what kind of message is being updated. The fingerprint is looked up in the
 * cache, the cached message's type picks the content class, and the JSON content is parsed by the
 * same primitive-or-object rule used for full messages. The message must already be cached when
 * this runs, or parsing fails.
 */
package im.crisp.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.Message.MessageType;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.internal.data.content.TextContent;
import im.crisp.client.bus.event.MessageUpdatedEvent;

import java.lang.reflect.Type;

public final class MessageRefDeserializer implements JsonDeserializer<MessageUpdatedEvent> {

    @SuppressWarnings("unchecked")
    @Override
    public MessageUpdatedEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            final JsonObject object = json.getAsJsonObject();
            final long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();

            // The update JSON carries no type, so the type has to come from the copy of the
            // message already held in the cache.
            final Message cached = DataCache.getInstance().findMessage(fingerprint);
            if (cached != null) {
                final MessageType type = cached.getType();

                MessageContent content;
                final Class<? extends MessageContent> type_class = MessageType.TYPE_TO_CLASS.get(type);
                if (type_class != null) {
                    final JsonElement content_element = object.get("content");
                    // Primitive content is taken as text. Object content is bound to the class
                    // mapped from the cached message's type.
                    if (content_element.isJsonPrimitive()) {
                        // Can be assumed to be of type TextContent
                        final String text = content_element.getAsString();
                        content = new TextContent(text);
                    } else {
                        content = context.deserialize(content_element.getAsJsonObject(), type_class);
                    }
                } else {
                    throw new JsonParseException("type field: expected one of [text, file, animation, audio, picker, field] found " + type);
                }

                return new MessageUpdatedEvent(fingerprint, content);
            }
            // A fingerprint with no cached message, for example 42, throws here, and the catch
            // turns the error into a JsonParseException.
            throw new IllegalArgumentException("message with fingerprint " + fingerprint + "not found");
        } catch (JsonParseException | IllegalArgumentException e) {
            throw new JsonParseException(e);
        }
    }
}
