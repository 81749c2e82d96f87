/*
 * Drives the helpdesk search dialog opened through the settings' first channel, which must be of
 * type HELPDESK. The test waits for the initial four results, then checks the no-result state, and
 * then checks that typing two queries in quick succession sends only the last one. That last query
 * must show one result and the "reset-password" suggestion. Opening the result loads the article
 * URL into the WebView, and the back button restores the search bar and results. dialog() looks
 * the dialog up by fragment tag.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import im.crisp.client.cache.DataCache;
import im.crisp.client.dialogs.HelpdeskSearchDialog;
import im.crisp.client.internal.model.channel.ChannelModel;
import im.crisp.client.internal.model.channel.ChannelType;

/** The helpdesk channel opens the search; results, suggestion, no-result text, an article and back. */
public class HelpdeskTest extends ChatTestBase {

    @Test
    public void searchesAndOpensAnArticleFromTheHelpdeskChannel() {
        openChat();
        final ChannelModel helpdesk = DataCache.getInstance().getSettings().channels.getList().get(0);
        assertEquals(ChannelType.HELPDESK, helpdesk.getType());
        helpdesk.open(activity); // what the header's helpdesk button does
        waitFor("search dialog", () -> dialog() != null && dialog().getView() != null);
        final View root = dialog().getView();
        final RecyclerView results = root.findViewById(R.id.helpdesk_search_results);
        final EditText field = root.findViewById(R.id.helpdesk_search_field);
        final TextView noResult = root.findViewById(R.id.helpdesk_search_noresult);
        final TextView suggest = root.findViewById(R.id.helpdesk_search_suggest);
        // Four results appear with no query typed, and the later checks compare against this first
        // search.
        waitFor("first search", () -> results.getChildCount() == 4);

        field.setText("zzz");
        waitFor("no result", () -> noResult.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE);
        // The two texts are set back to back with no waiting, so if input is debounced only
        // "password" should reach the command log.
        field.setText("pa");
        field.setText("password");
        waitFor("results and suggestion", () -> results.isShown() && results.getChildCount() == 1
                && "reset-password".contentEquals(suggest.getText()));
        assertEquals(View.GONE, noResult.getVisibility());
        final String commands = log().getAsJsonObject().getAsJsonArray("commands").toString();
        assertFalse("debounced", commands.contains("\"query\":\"pa\""));

        results.getChildAt(0).performClick();
        final WebView article = root.findViewById(R.id.helpdesk_article_content);
        assertEquals(View.VISIBLE, root.findViewById(R.id.helpdesk_article).getVisibility());
        // The URL is read from the WebView shadow, which records the last URL passed to it for
        // loading.
        assertEquals(base + "/helpdesk/demo/en/article/reset-password", shadowOf(article).getLastLoadedUrl());

        root.findViewById(R.id.helpdesk_article_back).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.helpdesk_article).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.helpdesk_search_bar).getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    /**
     * Other dialogs use the same tag, such as the loading dialog waited on in OpenChatTest, so a
     * fragment of another type yields null instead of a failed cast.
     */
    private HelpdeskSearchDialog dialog() {
        final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
        return dialog instanceof HelpdeskSearchDialog ? (HelpdeskSearchDialog) dialog : null;
    }
}
