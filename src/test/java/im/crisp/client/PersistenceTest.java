/*
 * Checks that reopening the chat after dropping the in-memory singletons shows the cached messages
 * and rejoins the same session. A cached session whose id the backend rejects must be replaced by
 * a new one. closeAndDropSingletons() destroys the activity and resets the singletons while
 * leaving the cache dir in place, so the next openChat() reads from disk. Joins are counted from
 * the "session:join" commands in the log.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.cache.DataCache;

/** Reopening shows the cached messages and rejoins; an unknown session is replaced. */
public class PersistenceTest extends ChatTestBase {

    @Test
    public void reopensFromCacheAndReplacesAnInvalidSession() throws Exception {
        openChat();
        sendAndWaitForStandIn("Kept across restarts");
        final String first = sessionId();

        closeAndDropSingletons();
        openChat();
        // The contact request and the alert banner may fill the short test screen: look from the top.
        waitFor("cached message shown", () -> {
            ((RecyclerView) view(R.id.fragment_messages)).scrollToPosition(0);
            return messages().toString().contains("Kept across restarts");
        });
        // Each open sends one join, so two joins mean the reopened chat rejoined instead of
        // reusing a live socket.
        waitFor("rejoined", () -> joins() == 2);
        assertEquals(first, sessionId());

        // The cached session now carries an id the stand-in does not know.
        closeAndDropSingletons();
        // The singleton was just dropped, so this instance reads back the session saved in the
        // app's cache dir.
        final SessionJoinedEvent cached = DataCache.getInstance(
                RuntimeEnvironment.getApplication()).getSession();
        set(SessionJoinedEvent.class, cached, "sessionId", "session_unknown");
        assertTrue(DataCache.getInstance().saveSession(cached));
        set(DataCache.class, null, "instance", null);

        openChat();
        // The rejected session is dropped before the new one is joined.
        waitFor("new session", () -> DataCache.getInstance().getSession() != null
                && !"session_unknown".equals(sessionId()));
        // The replacement session must differ from the first one too, not merely from the rejected
        // id.
        assertNotEquals(first, sessionId());
        // The old cached messages must be gone, leaving only the welcome text.
        waitFor("only the welcome message", () -> messages().equals(
                Collections.singletonList(activity.getString(R.string.theme_text_default_chat))));
    }

    private int joins() {
        int count = 0;
        for (JsonElement command : log().getAsJsonObject().getAsJsonArray("commands")) {
            if ("session:join".equals(command.getAsJsonObject().get("event").getAsString())) {
                count++;
            }
        }
        return count;
    }

    /** Closes the chat and drops the singletons; the app's cache dir stays, as after a restart. */
    private void closeAndDropSingletons() throws Exception {
        // The lifecycle is driven through pause, stop and destroy in order, and idle() then runs
        // the work that this posts.
        controller.pause().stop().destroy();
        idle();
        controller = null;
        resetSingletons();
    }
}
