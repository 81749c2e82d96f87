/*
 * Checks the first open of the chat and the guard on opening it before configuration. The first
 * test waits for the loading dialog to go away, then checks the header title, a non-empty status,
 * two operator avatars and a list holding only the welcome text. It then runs the private
 * heartbeat TimerTask directly and waits for the heartbeat command. The second test clears Crisp's
 * static website id by reflection and expects creating ChatActivity to fail with an
 * AssertionError.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.TimerTask;

import im.crisp.client.bus.SocketManager;

/** Open the chat. */
public class OpenChatTest extends ChatTestBase {

    @Test
    public void opensTheChatWithHeaderWelcomeAndHeartbeat() throws Exception {
        openChat();
        waitFor("loading dialog gone", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("im.crisp.client.dialog") == null);
        final TextView title = view(R.id.text_chat_header_opened_text);
        final TextView status = view(R.id.text_chat_header_opened_status);
        waitFor("header", () -> activity.getString(R.string.theme_text_default_chat).contentEquals(title.getText()));
        assertTrue(status.getText().length() > 0);
        assertEquals(2, ((RecyclerView) view(R.id.recycler_chat_header_operator_avatar)).getAdapter().getItemCount());
        assertEquals(Collections.singletonList(activity.getString(R.string.theme_text_default_chat)), messages());

        final TimerTask heartbeat = (TimerTask) get(SocketManager.class, SocketManager.getInstance(), "heartbeatTask");
        // The task is run directly on this thread, so the test does not wait for its timer to
        // fire.
        heartbeat.run();
        waitFor("heartbeat recorded", () -> log().toString().contains("session:heartbeat"));
    }

    @Test
    public void refusesToStartBeforeConfigure() throws Exception {
        set(Crisp.class, null, "websiteId", null);
        final AssertionError error = assertThrows(AssertionError.class,
                () -> Robolectric.buildActivity(ChatActivity.class).create());
        assertTrue(error.getMessage().contains("has not been configured"));
    }
}
