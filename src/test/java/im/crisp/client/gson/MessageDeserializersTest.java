/*
 * Runs message JSON through the compact Gson from GsonProvider into Message and the received and
 * sent event types, then checks the content each one yields. parse merges each test's fields over
 * a default operator message and turns either event into a Message with toMessage, so all three
 * targets share one set of assertions. The update test first stores a picker message in DataCache,
 * because a MessageUpdatedEvent is expected to be read against the cached message with the same
 * fingerprint. dropCache clears that singleton after every test so the stored message cannot leak
 * into later tests.
 */
package im.crisp.client.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import im.crisp.client.bus.event.MessageReceivedEvent;
import im.crisp.client.bus.event.MessageSentEvent;
import im.crisp.client.bus.event.MessageUpdatedEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.internal.data.content.TextContent;

/** The content and error branches of the four message deserializers, as GsonProvider wires them. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeserializersTest {
    private static final Gson GSON = GsonProvider.getCompactGson();
    /**
     * MessageUpdatedEvent is left out because its JSON has no type field; it is read against the
     * cache in its own test.
     */
    private static final Class<?>[] TARGETS = {Message.class, MessageReceivedEvent.class, MessageSentEvent.class};

    @After
    public void dropCache() throws Exception {
        // Nulling the private static instance makes the next getInstance build a fresh cache.
        final Field field = DataCache.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void mapsContentByTypeAndPrimitiveContentToText() {
        for (Class<?> target : TARGETS) {
            // Only type and content are given; the rest comes from parse's defaults, so the id 42
            // checked below comes from fingerprint 42 and the operator flag from 'from'.
            final Message text = parse(target, "{'type':'text','content':'Hi :)'}");
            assertEquals("Hi :)", ((TextContent) text.getContent()).getText());
            assertEquals(42L, text.getId());
            assertEquals(new Date(1700000000000L), text.getTimestamp());
            assertTrue(text.isFromOperator());
            // Neither isMe nor isRead holds for a fresh operator message.
            assertFalse(text.isMe() || text.isRead());
            assertNull(text.getPreview());

            final ChatEvent file = (ChatEvent) parse(target,
                    "{'type':'file','content':{'name':'a.png','url':'http://h/a.png','type':'image/png'}}").getContent();
            assertEquals("http://h/a.png", file.getUrl().toString());
            assertTrue(file.isImage());
            // A file-typed message whose content is a bare string is expected to fall back to
            // TextContent rather than fail.
            assertEquals("plain", ((TextContent) parse(target, "{'type':'file','content':'plain'}").getContent()).getText());
        }
        // An explicit null preview reads the same as an absent one.
        assertNull(parse(Message.class, "{'type':'text','content':'x','preview':null}").getPreview());
    }

    @Test
    public void rejectsUnknownTypesAndBadFingerprintsAsParseErrors() {
        for (Class<?> target : TARGETS) {
            // An unknown type and a non-numeric fingerprint must both surface as
            // JsonParseException, not as another exception or a null result.
            for (String bad : Arrays.asList("{'type':'video','content':'x'}",
                    "{'type':'text','content':'x','fingerprint':'abc'}")) {
                // The assertion message holds the target and the input, so a failure shows which
                // combination parsed.
                assertThrows(target + " " + bad, JsonParseException.class, () -> parse(target, bad));
            }
        }
    }

    @Test
    public void readsAnUpdateAgainstTheCachedMessageType() {
        final DataCache cache = DataCache.getInstance(RuntimeEnvironment.getApplication());
        // The cached picker has fingerprint 7 and type picker; addMessage returning true shows it
        // was stored.
        assertTrue(cache.addMessage(parse(Message.class, "{'fingerprint':7,'type':'picker','content':{'id':'p','choices':[]}}")));
        final MessageUpdatedEvent update = GSON.fromJson(
                "{'fingerprint':7,'content':{'id':'p','text':'Pick','choices':[{'value':'a','label':'A','selected':true}]}}",
                MessageUpdatedEvent.class);
        assertEquals(7L, update.getFingerprint());
        assertTrue(update.getContent() instanceof IdentityPickMessage);
        // The same fingerprint with plain string content gives TextContent, which mirrors the
        // primitive fallback for new messages.
        assertEquals("done", ((TextContent) GSON.fromJson("{'fingerprint':7,'content':'done'}",
                MessageUpdatedEvent.class).getContent()).getText());
        // Nothing is cached under fingerprint 8, so the update's content type cannot be resolved
        // and parsing fails.
        assertThrows(JsonParseException.class, () -> GSON.fromJson("{'fingerprint':8,'content':'x'}", MessageUpdatedEvent.class));
    }

    /** A message from the operator, with the given fields over the defaults. */
    private static Message parse(Class<?> target, String fields) {
        // Defaults are fingerprint 42, an operator sender and an epoch-millisecond timestamp,
        // which the first test reads back as a Date.
        final JsonObject json = JsonParser.parseString("{'fingerprint':42,'from':'operator','origin':'chat',"
                + "'timestamp':1700000000000,'user':{'nickname':'Alice','user_id':'op-alice','type':'participant'}}").getAsJsonObject();
        // A test field replaces the default with the same key, because JsonObject.add overwrites
        // an existing member.
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        final Object parsed = GSON.fromJson(json, target);
        if (parsed instanceof MessageReceivedEvent) {
            return ((MessageReceivedEvent) parsed).toMessage();
        }
        // Any other target is cast directly to Message.
        return parsed instanceof MessageSentEvent ? ((MessageSentEvent) parsed).toMessage() : (Message) parsed;
    }
}
