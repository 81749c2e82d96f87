/*
 * Changes how MessageSend is written to JSON. For text messages, the content object that Gson
 * produced is replaced with a bare string holding the text. Reading keeps Gson's normal handling
 * because the read hook does nothing.
 */
package im.crisp.client.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import im.crisp.client.internal.data.Message.MessageType;
import im.crisp.client.internal.data.content.TextContent;
import im.crisp.client.bus.command.MessageSend;

public final class TextMessageAdapterFactory extends HookedAdapterFactory<MessageSend> {

    TextMessageAdapterFactory() {
        super(MessageSend.class);
    }

    @Override
    protected void beforeWrite(MessageSend source, JsonElement toSerialize) {
        // Only TEXT messages are changed, because only they are assumed to carry TextContent for
        // the cast. JsonObject.add replaces the existing "content" member instead of adding a
        // second one.
        if (source.getType() == MessageType.TEXT) {
            final JsonObject object = toSerialize.getAsJsonObject();
            object.add("content", new JsonPrimitive(((TextContent) source.getContent()).getText()));
        }
    }

    @Override
    protected void afterRead(JsonElement deserialized) {
        // Not implemented
    }
}
