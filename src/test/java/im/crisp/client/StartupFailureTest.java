/*
 * Makes start-up fail by pointing crisp.settings.url at a closed local port, then checks the three
 * ways out of the resulting error dialog. Retry with the real URL joins a session, cancelling the
 * dialog on a recreated activity finishes the chat, and Cancel also finishes it. restart destroys
 * the activity and resets the singletons between cases, so each failToStart begins from a fresh
 * configure.
 */
package im.crisp.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

import im.crisp.client.cache.DataCache;
import im.crisp.client.dialogs.ErrorDialog;
import im.crisp.client.dialogs.LoadingDialog;

/** Settings unreachable -> error dialog; Retry reconnects, Cancel closes the chat. */
public class StartupFailureTest extends ChatTestBase {

    @Test
    public void errorDialogRetriesOrCloses() throws Exception {
        AlertDialog dialog = failToStart();
        // The real settings URL is restored before Retry, so the retry reaches the server.
        System.setProperty("crisp.settings.url", base + "/settings");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Joined means a session and messages exist and neither dialog is left.
        waitFor("joined after retry", () -> DataCache.getInstance().getSession() != null
                && !messages().isEmpty() && !showing(LoadingDialog.class) && !showing(ErrorDialog.class));
        assertFalse(activity.isFinishing());

        // Recreated while the dialog is up, the chat asks again; a back press then closes it.
        restart();
        failToStart();
        // Recreation must bring the error dialog back on the new activity, which errorDialog waits
        // for.
        controller.recreate();
        activity = controller.get();
        dialog = errorDialog();
        // cancel is what a back press does to a dialog.
        dialog.cancel();
        idle();
        assertTrue(activity.isFinishing());

        restart();
        dialog = failToStart();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        resetSingletons();
    }

    /** Opens the chat with the settings endpoint on a closed port and waits for the error dialog. */
    private AlertDialog failToStart() throws Exception {
        final int closedPort;
        // Port 0 asks the system for a free port, and the socket closes at the end of the try, so
        // nothing listens there unless another process takes the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("crisp.settings.url", "http://127.0.0.1:" + closedPort + "/settings");
        Crisp.configure(WEBSITE);
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        return errorDialog();
    }

    /** Waits for the error dialog, which replaces the loading dialog. */
    private AlertDialog errorDialog() {
        waitFor("error dialog", () -> showing(ErrorDialog.class));
        // The loading dialog must already be gone once the error dialog shows.
        assertFalse(showing(LoadingDialog.class));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ErrorDialog) {
                return (AlertDialog) ((ErrorDialog) fragment).getDialog();
            }
        }
        throw new AssertionError("no error dialog");
    }

    /**
     * True when any fragment of the given type is attached to the activity's fragment manager.
     */
    private boolean showing(Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }
}
