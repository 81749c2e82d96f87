/*
 * Holds the settings fetch back so the chat opens on its default Blue theme, then lets the fetched
 * settings recreate it in Teal and checks the header's background colour. The task that waits on
 * the latch is queued on SettingsRequest's private executor, read by reflection through get,
 * before the activity is built.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import im.crisp.client.internal.bus.rest.settings.SettingsRequest;

/** The settings' theme colour selects the CrispTheme.*.<Colour> styles and colours. */
public class ThemeTest extends ChatTestBase {

    @Test
    public void tealSettingsRecreateTheChatInTeal() throws Exception {
        Crisp.configure("quiet-shop");
        // The settings fetch is held until the activity is up, so it starts on the default theme.
        final CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) get(SettingsRequest.class, null, "executor")).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        hold.countDown();
        // Checked right after release, while the activity still has the theme it was created with.
        assertEquals(R.style.CrispTheme_NoActionBar_Blue, (int) shadowOf(controller.get()).callGetThemeResId());
        // The theme switch comes with an activity recreation, so the controller's current activity
        // is read again on each check.
        waitFor("teal theme", () -> shadowOf(controller.get()).callGetThemeResId()
                == R.style.CrispTheme_NoActionBar_Teal);
        // Reassigned so that view looks up the recreated activity.
        activity = controller.get();
        final int teal = ContextCompat.getColor(activity, R.color.theme_teal_regular);
        final Drawable header = ((View) view(R.id.tile_chat_header).getParent()).getBackground();
        assertTrue(header instanceof ColorDrawable);
        assertEquals(teal, ((ColorDrawable) header).getColor());
    }
}
