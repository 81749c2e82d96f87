/*
 * Opens the chat and has an operator message arrive, then waits for four channel buttons in the
 * header. It checks their background tints and the view intents they start when clicked. Finally
 * it pushes a dead session status and checks that the banner appears and opens the same URL as the
 * second button.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import im.crisp.client.ui.util.ThemeUtils;

/** Channel buttons and the dead-session banner. */
public class ChannelsTest extends ChatTestBase {

    @Test
    public void channelButtonsAndDeadBannerOpenTheChannels() {
        openChat();
        operator("message", "{\"type\":\"text\",\"content\":\"Hello\"}");
        final RecyclerView channels = view(R.id.recycler_chat_header_channels);
        waitFor("channel buttons", () -> channels.isShown() && channels.getChildCount() == 4);
        // The helpdesk button is filled with the theme at rest and white when pressed; the others
        // the other way round.
        final int white = 0xFFFFFFFF;
        final int theme = ThemeUtils.ThemeColor.getThemeColor().getShade600();
        assertFill(channels.getChildAt(0), theme, white);
        assertFill(channels.getChildAt(1), white, theme);
        // The first button is the helpdesk; the others open their URLs.
        assertEquals("mailto:support@demo.example.com", opened(channels.getChildAt(1)));
        assertEquals("tel:+15550100200", opened(channels.getChildAt(2)));
        assertEquals("https://wa.me/15550100200", opened(channels.getChildAt(3)));

        final View banner = view(R.id.banner_status_dead);
        assertEquals(View.GONE, banner.getVisibility());
        // The timestamp is four minutes in the past.
        operator("status", "{\"state\":\"dead\",\"timestamp\":" + (System.currentTimeMillis() - 4 * 60 * 1000) + "}");
        waitFor("dead banner", banner::isShown);
        assertEquals("mailto:support@demo.example.com", opened(banner));
    }

    private static void assertFill(View button, int atRest, int pressed) {
        final ColorStateList fill = ViewCompat.getBackgroundTintList(button);
        assertEquals(atRest, fill.getDefaultColor());
        // The default of 0 makes the check fail if the tint has no colour for the pressed state.
        assertEquals(pressed, fill.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
    }

    /** Clicks the view and returns the URL of the ACTION_VIEW it started. */
    private String opened(View view) {
        view.performClick();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity takes the oldest one, so each click is read before the next.
        final Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
