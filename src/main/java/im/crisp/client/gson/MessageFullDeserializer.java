/*
 * Builds the MessageReceivedEvent for an incoming message. It reads fingerprint, sender, flags,
 * origin, preview, timestamp, user and type from the JSON object and passes each nested value to
 * the context's registered adapters. Content is parsed according to the class that TYPE_TO_CLASS
 * maps the type to. Any failure is reported to Gson as a JsonParseException.
 */
package im.crisp.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.Message.MessageOrigin;
import im.crisp.client.internal.data.Message.MessageSender;
import im.crisp.client.internal.data.Message.MessageType;
import im.crisp.client.internal.data.OperatorKey;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.internal.data.content.TextContent;
import im.crisp.client.bus.event.MessageReceivedEvent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public final class MessageFullDeserializer implements JsonDeserializer<MessageReceivedEvent> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public MessageReceivedEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            final JsonObject object = json.getAsJsonObject();
            // A non-numeric fingerprint string throws NumberFormatException, which the catch turns
            // into a JsonParseException.
            final long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();
            final MessageSender from = context.deserialize(object.getAsJsonPrimitive("from"), MessageSender.class);
            // A missing is_me or read key counts as false. A present key must hold a boolean
            // primitive.
            final boolean isMe = object.has("is_me") && object.getAsJsonPrimitive("is_me").getAsBoolean();
            final MessageOrigin origin = context.deserialize(object.getAsJsonPrimitive("origin"), MessageOrigin.class);
            // preview is null only when the key is absent. When the key is present, its value is
            // read as an array and bound to the preview list type.
            final List preview = object.has("preview")
                    ? context.deserialize(object.getAsJsonArray("preview"), Message.PREVIEW_LIST_TYPE)
                    : null;
            final boolean read = object.has("read") && object.getAsJsonPrimitive("read").getAsBoolean();
            final Date timestamp = context.deserialize(object.getAsJsonPrimitive("timestamp"), Date.class);
            final OperatorKey user = context.deserialize(object.getAsJsonObject("user"), OperatorKey.class);
            final MessageType type = context.deserialize(object.getAsJsonPrimitive("type"), MessageType.class);

            MessageContent content;
            // The parsed type selects the content class. An unmapped type stops parsing with the
            // error below instead of building an event without content.
            final Class<? extends MessageContent> type_class = MessageType.TYPE_TO_CLASS.get(type);
            if (type_class != null) {
                final JsonElement content_element = object.get("content");
                // A primitive content value is always read as plain text, for example "content":
                // "ok" becomes TextContent("ok"). An object is deserialized into the mapped class
                // through the context.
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

            return new MessageReceivedEvent(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new JsonParseException(e);
        }
    }
}
