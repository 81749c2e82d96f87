package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** Job 10: channel buttons and the dead-session banner. */
public class ChannelsTest extends ChatTestBase {

    @Test
    public void channelButtonsAndDeadBannerOpenTheChannels() {
        openChat();
        operator("message", "{\"type\":\"text\",\"content\":\"Hello\"}");
        final RecyclerView channels = view(R.id.recycler_chat_header_channels);
        waitFor("channel buttons", () -> channels.isShown() && channels.getChildCount() == 4);
        // The first button is the helpdesk (job 9); the others open their URLs.
        assertEquals("mailto:support@demo.example.com", opened(channels.getChildAt(1)));
        assertEquals("tel:+15550100200", opened(channels.getChildAt(2)));
        assertEquals("https://wa.me/15550100200", opened(channels.getChildAt(3)));

        final View banner = view(R.id.banner_status_dead);
        assertEquals(View.GONE, banner.getVisibility());
        operator("status", "{\"state\":\"dead\",\"timestamp\":" + (System.currentTimeMillis() - 4 * 60 * 1000) + "}");
        waitFor("dead banner", banner::isShown);
        assertEquals("mailto:support@demo.example.com", opened(banner));
    }

    /** Clicks the view and returns the URL of the ACTION_VIEW it started. */
    private String opened(View view) {
        view.performClick();
        final Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
