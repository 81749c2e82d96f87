/*
 * Sends one message, notes the session id and destroys the chat before calling
 * Crisp.resetChatSession, which must leave the cache with no session and no messages. Reopening
 * the chat then joins a new session whose only message is the theme's default chat text.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import im.crisp.client.cache.DataCache;

/** Crisp.resetChatSession clears the cached session and messages. */
public class ResetSessionTest extends ChatTestBase {

    @Test
    public void resetStartsANewSessionWithoutTheOldMessages() throws Exception {
        openChat();
        sendAndWaitForStandIn("Before the reset");
        final String first = sessionId();
        // The activity is destroyed and the controller cleared first, so the reset runs while no
        // chat activity is alive.
        controller.pause().stop().destroy();
        idle();
        controller = null;

        Crisp.resetChatSession(RuntimeEnvironment.getApplication());
        assertNull(DataCache.getInstance().getSession());
        assertTrue(DataCache.getInstance().getMessages().isEmpty());

        openChat();
        waitFor("new session joined", () -> DataCache.getInstance().getSession() != null);
        assertNotEquals(first, sessionId());
        assertEquals(Collections.singletonList(activity.getString(R.string.theme_text_default_chat)), messages());
    }
}
