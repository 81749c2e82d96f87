/*
 * Drives the chat through its views, sending from the compose bar and answering the identity
 * picker. Each outcome is checked three ways: DataCache's message and pending lists, the rows in
 * the message list, and the commands the relay logged. holdAcks swaps the socket's message:sent
 * listeners for one that only stores each acknowledgement in heldAcks, so a send stays pending for
 * as long as a test needs. releaseAcks puts the original listeners back and replays what was held.
 * It relies on the socket and ackListeners that holdAcks sets, so it must come after it.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.SocketManager;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.Message;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/** Send from the compose bar, a send never acknowledged, leave contact details. */
public class SendMessageTest extends ChatTestBase {
    /**
     * Set by holdAcks and read back by releaseAcks.
     */
    private Socket socket;
    /**
     * The library's own message:sent listeners, copied before they are removed from the socket.
     */
    private List<Emitter.Listener> ackListeners;
    /**
     * Copy-on-write because acknowledgements are added from the socket's event thread while
     * waitFor checks the list from the test thread.
     */
    private final List<Object[]> heldAcks = new CopyOnWriteArrayList<>();

    @Test
    public void sendsATextAndAsksForContactAfterTheFirstAcknowledgement() throws Exception {
        openChat();
        // A blank text is sent first and must produce nothing: the pending list's first entry and
        // the logged commands only show the later message.
        type("   ");
        holdAcks();
        type("Hello there");
        final Message sent = DataCache.getInstance().getPendingMessages().get(0);
        // Sending clears the compose field at once, before any acknowledgement.
        assertEquals("", ((EditText) view(R.id.field_compose)).getText().toString());
        waitFor("row shown", () -> row("Hello there") != null);
        waitFor("relay answered", () -> !heldAcks.isEmpty());
        // The relay has answered but its acknowledgement is held, so the message must still be
        // pending.
        assertTrue(DataCache.getInstance().isPendingMessage(sent.getId()));

        releaseAcks();
        waitFor("acknowledged", () -> !DataCache.getInstance().isPendingMessage(sent.getId()));
        // The contact request only shows up once the first send is acknowledged; the cached entry
        // with this id and the picker row are waited for together.
        waitFor("contact request", () -> DataCache.getInstance().findMessage(-10002L) != null && picker() != null);
        assertFalse(failed(row("Hello there")));
        // Each entry joins one payload's values: a compose event with type start and an excerpt
        // gives "start Hello there", and one with type stop and an empty excerpt gives "stop "
        // with its trailing space.
        assertEquals("[start Hello there, text Hello there, stop ]", commands("message:(compose:)?send"));
    }

    @Test
    public void aSendNeverAcknowledgedFailsAfter30sAndATapRetriesIt() throws Exception {
        openChat();
        holdAcks();
        type("Anyone?");
        final Message sent = DataCache.getInstance().getPendingMessages().get(0);
        final long id = sent.getId();
        // Sleeps until 29 s after the send date, so if the send is 1 s old the sleep is 28 s; the
        // message must not have failed yet.
        Thread.sleep(29000 - (System.currentTimeMillis() - sent.getSendDate().getTime()));
        assertFalse(DataCache.getInstance().findMessage(id).isFailed());
        waitFor("failed row", () -> failed(row("Anyone?")));
        final long elapsed = System.currentTimeMillis() - sent.getSendDate().getTime();
        // The failure must land in a 6 s window that opens 30 s after sending.
        assertTrue("failed after " + elapsed + " ms", elapsed > 30000 && elapsed < 36000);

        // The relay goes on after the retry: both sends are acknowledged, the second no longer pending.
        row("Anyone?").performClick();
        // Tapping the failed row resends it, so a second acknowledgement is held beside the first.
        waitFor("retry answered", () -> heldAcks.size() == 2);
        releaseAcks();
        // The retry keeps the same id: once released, that id leaves the pending list and the row
        // loses its error status.
        waitFor("retry acknowledged", () -> !DataCache.getInstance().isPendingMessage(id) && !failed(row("Anyone?")));
        // Two message:send commands with the same text, the original and the retry.
        assertEquals("[text Anyone?, text Anyone?]", commands("message:send"));
    }

    @Test
    public void leavesAnEmailOrAPhoneInTheIdentityPicker() throws Exception {
        openChat();
        type("Hi");
        waitFor("contact request", () -> picker() != null);
        answerPicker("email", "ann@example", "ann@example.org");
        // Asking for user data again brings the picker back for the second answer.
        CrispBus.getInstance().requestUserData();
        waitFor("contact request again", () -> picker() != null);
        answerPicker("phone", "abc", "+33 6 12 34 56 78");
        // Only the two valid values reach the relay, email first and then phone; the invalid ones
        // never produced a command.
        assertEquals("[ann@example.org, +33 6 12 34 56 78]", commands("session:set_.*"));
    }

    /**
     * Sees the options (also on a recycled row that showed a form), picks one, submits an invalid
     * value (kept, nothing sent), then a valid one (picker removed).
     */
    private void answerPicker(String option, String invalid, String valid) {
        assertEquals(View.VISIBLE, picker().findViewById(R.id.pick_identity_message).getVisibility());
        final RecyclerView options = picker().findViewById(R.id.picker_pick_identity_message);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Clicks every option whose visible text is exactly the given word.
            if (texts(options.getChildAt(i)).equals(option)) {
                options.getChildAt(i).performClick();
            }
        }
        final View picker = picker();
        final EditText input = picker.findViewById(R.id.text_field_ask_identity_message);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ask_identity_message).getVisibility());
        // The input type follows the chosen option: email address text or phone.
        assertEquals(option.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE, input.getInputType());
        input.setText(invalid);
        picker.findViewById(R.id.button_field_ask_identity_message).performClick();
        idle();
        // An invalid value leaves the cached entry with this id in place.
        assertNotNull(DataCache.getInstance().findMessage(-10002L));
        input.setText(valid);
        picker.findViewById(R.id.button_field_ask_identity_message).performClick();
        // A valid value removes both the picker row and that cached entry.
        waitFor("picker removed", () -> picker() == null && DataCache.getInstance().findMessage(-10002L) == null);
    }

    /** Types the text in the compose bar and taps send. */
    private void type(String text) {
        ((EditText) view(R.id.field_compose)).setText(text);
        // Lets the text change settle before the send button reads the field.
        idle();
        view(R.id.button_compose_send).performClick();
    }

    /**
     * Returns the first attached row whose text starts with the given text, or null when no such
     * row is on screen; a later row with the same prefix is never returned.
     */
    private View row(String text) {
        final RecyclerView list = view(R.id.fragment_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the first attached row that contains the identity picker, or null.
     */
    private View picker() {
        final RecyclerView list = view(R.id.fragment_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.pick_identity_message) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A row counts as failed only when both the status and its error mark are visible; a null row
     * is never failed.
     */
    private static boolean failed(View row) {
        return row != null && row.findViewById(R.id.message_status).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.message_status_error).getVisibility() == View.VISIBLE;
    }

    /** The values the stand-in recorded for the commands whose event matches, in order. */
    private static String commands(String events) {
        // Events are matched with String.matches, a whole-string regular expression, so
        // "message:send" does not match longer event names.
        final List<String> found = new ArrayList<>();
        for (JsonElement element : log().getAsJsonObject().getAsJsonArray("commands")) {
            final JsonObject command = element.getAsJsonObject();
            if (command.get("event").getAsString().matches(events)) {
                final List<String> values = new ArrayList<>();
                // Values are taken in this fixed key order and only when present, so a message
                // command gives its type and content, and an identity command gives its email or
                // phone.
                for (String key : new String[] {"type", "excerpt", "content", "email", "phone"}) {
                    if (command.getAsJsonObject("payload").has(key)) {
                        values.add(command.getAsJsonObject("payload").get(key).getAsString());
                    }
                }
                found.add(String.join(" ", values));
            }
        }
        return found.toString();
    }

    /** Keeps the relay's `message:sent` acknowledgements from reaching the library. */
    private void holdAcks() throws Exception {
        // Reads SocketManager's private socket field by reflection through get.
        socket = (Socket) get(SocketManager.class, SocketManager.getInstance(), "socket");
        // Copied before off is called, since off drops every listener for the event.
        ackListeners = new ArrayList<>(socket.listeners("message:sent"));
        socket.off("message:sent");
        // From here on, each acknowledgement is only stored.
        socket.on("message:sent", heldAcks::add);
    }

    /** Lets acknowledgements through again, delivering the held ones. */
    private void releaseAcks() {
        socket.off("message:sent");
        // Each restored listener is handed every held acknowledgement in arrival order.
        for (Emitter.Listener listener : ackListeners) {
            socket.on("message:sent", listener);
            heldAcks.forEach(listener::call);
        }
        // Cleared so a later release does not deliver the same acknowledgements twice.
        heldAcks.clear();
    }
}
