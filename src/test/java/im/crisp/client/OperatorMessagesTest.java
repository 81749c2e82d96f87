/*
 * Receives operator activity for a chat in which the visitor has already sent one message. The
 * test covers a typing bubble that appears and goes away, and a text message whose ":)" becomes an
 * image span and whose link preview opens the URL. It also checks that pending, delivered and read
 * acknowledgements are sent, that the header switches to the ongoing operator view, and that a
 * read event shows the read mark on the visitor's message. The static row() scan is shared with
 * OperatorFormsTest.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import im.crisp.client.cache.DataCache;

/** Receive from the operator. */
public class OperatorMessagesTest extends ChatTestBase {

    @Test
    public void receivesTextTypingAndReadReceiptsAndSwitchesTheHeader() {
        openChat();
        // A visitor message, for the read receipt.
        ((EditText) view(R.id.field_compose)).setText("Need help");
        view(R.id.button_compose_send).performClick();
        // The visitor's message must be acknowledged, not only sent, before the read event at the
        // end can mark it read.
        waitFor("visitor message sent", () -> log().getAsJsonObject().getAsJsonArray("sent_by_visitor").size() == 1
                && DataCache.getInstance().getPendingMessages().isEmpty());

        operator("compose", "{\"type\":\"start\"}");
        // A typing row is recognised by its first compose dot view.
        waitFor("typing bubble", () -> typingRow() != null);
        operator("compose", "{\"type\":\"stop\"}");
        waitFor("typing bubble gone", () -> typingRow() == null);

        final long fingerprint = operator("message", "{\"type\":\"text\",\"operator\":\"op-bob\","
                + "\"content\":\"Hi :) see https://example.org/docs\"}")
                .getAsJsonObject().getAsJsonObject("payload").get("fingerprint").getAsLong();
        waitFor("operator message", () -> row("Hi :) see") != null);
        final View row = row("Hi :) see");
        final Spanned text = (Spanned) ((TextView) row.findViewById(R.id.text_message)).getText();
        final ImageSpan[] smileys = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, smileys.length);
        // Exactly one image span exists, and it covers the two characters ":)" and no other part
        // of the text.
        assertEquals(":)", text.subSequence(text.getSpanStart(smileys[0]), text.getSpanEnd(smileys[0])).toString());
        row.findViewById(R.id.title_preview_message).performClick();
        // The intent is read from the application's shadow rather than the activity's, so the
        // preview link is expected to be started through the application.
        final Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/docs", opened.getDataString());

        // The fingerprint must be present in all three acknowledgement lists that the log records.
        waitFor("acknowledgements sent", () -> {
            final JsonObject acks = log().getAsJsonObject().getAsJsonObject("acknowledged");
            return acks.getAsJsonArray("pending").contains(new JsonPrimitive(fingerprint))
                    && acks.getAsJsonArray("delivered").contains(new JsonPrimitive(fingerprint))
                    && acks.getAsJsonArray("read").contains(new JsonPrimitive(fingerprint));
        });

        waitFor("ongoing header", () -> view(R.id.chat_header_ongoing).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.chat_header_opened).getVisibility());
        assertEquals("Bob", ((TextView) view(R.id.text_chat_header_ongoing_from)).getText().toString());
        assertEquals(activity.getString(R.string.chat_chat_header_ongoing_status_online),
                ((TextView) view(R.id.text_chat_header_ongoing_status)).getText().toString());
        // The ongoing header lists four channels, and it replaces the opened header, which the
        // line above expects to be gone.
        assertEquals(4, ((RecyclerView) view(R.id.recycler_chat_header_channels)).getAdapter().getItemCount());

        operator("read", "{}");
        waitFor("read receipt", () -> row("Need help").findViewById(R.id.message_status_read).isShown());
    }

    /** The message row whose texts contain the given text (scrolled into view), or null. */
    private View row(String part) {
        return row(view(R.id.fragment_messages), row -> texts(row).contains(part));
    }

    private View typingRow() {
        return row(view(R.id.fragment_messages), row -> row.findViewById(R.id.compose_dot_1) != null);
    }

    /** The first row of the list that matches, scrolled into view, or null. Shared with the operator forms test. */
    static View row(RecyclerView list, Predicate<View> matches) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && matches.test(holder.itemView)) {
                return holder.itemView;
            }
        }
        return null;
    }
}
