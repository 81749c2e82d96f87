/*
 * Joins a session, adds a local message as a marker and registers a listener that records every
 * error SocketManager reports. An invalid email must come back as an InvalidEmailException while
 * the session and the marker are kept. Joining an unknown session must instead bring a new
 * session, with the marker and the pending list cleared and no further error reported.
 */
package im.crisp.client.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.crisp.client.ChatTestBase;
import im.crisp.client.bus.command.SessionJoin;
import im.crisp.client.bus.command.SessionSetEmail;
import im.crisp.client.cache.DataCache;
import im.crisp.client.error.InvalidEmailException;
import im.crisp.client.internal.data.Message;
import im.crisp.client.socket.event.ErrorEvent;

/** The relay's session errors: a malformed email is reported, an unknown session is replaced. */
public class SocketManagerErrorsTest extends ChatTestBase {
    /**
     * Copy-on-write because errors arrive from the socket thread while the test thread reads them.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final SocketManager.SocketListener listener = new SocketManager.SocketListener() {
        @Override public void onAction(@NonNull ErrorEvent action) {}
        @Override public void onError(@NonNull Throwable error) { errors.add(error); }
        @Override public void onConnected() {}
        @Override public void onDisconnected() {}
    };

    @Test
    public void reportsAnInvalidEmailAndReplacesAnInvalidSession() {
        openChat();
        final String first = sessionId();
        // A message the relay never saw, so its presence shows whether the cache was wiped.
        final Message kept = Message.fromText("before the error");
        assertTrue(DataCache.getInstance().addMessage(kept));
        SocketManager.getInstance().addListener(listener);

        SocketManager.getInstance().sendAction(new SessionSetEmail("jane@"));
        waitFor("invalid email reported", () -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof InvalidEmailException);
        assertEquals(InvalidEmailException.INVALID_EMAIL_FORMAT, errors.get(0).getMessage());
        // The email error leaves the session and the cache untouched.
        assertEquals(first, sessionId());
        assertNotNull(DataCache.getInstance().findMessage(kept.getId()));

        SocketManager.getInstance().sendAction(new SessionJoin("session_unknown"));
        waitFor("new session joined", () -> DataCache.getInstance().getSession() != null
                && !first.equals(sessionId()));
        // Replacing the session drops the old session's messages and pending sends.
        assertNull(DataCache.getInstance().findMessage(kept.getId()));
        assertTrue(DataCache.getInstance().getPendingMessages().isEmpty());
        assertNotEquals("session_unknown", sessionId());
        // Still only one error: the unknown session is handled without being reported to
        // listeners.
        assertEquals(1, errors.size());
    }
}
