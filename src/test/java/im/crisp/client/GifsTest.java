/*
 * Checks that the GIF tab of the media panel lists results and sends the tapped one. The test
 * opens the panel, switches to the GIF tab, types a query and waits for the search command and a
 * single result. It then checks that the result animates, taps it, and verifies that the panel
 * closes, the smileys tab is checked again, the send command has type "animation" and the sent
 * message row animates too. command() scans the commands that log() records, animationRow() finds
 * the row with an image, and assertAnimated() polls the drawable until frames repeat.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The GIF tab searches, shows animated results, and sends the tapped one. */
public class GifsTest extends ChatTestBase {

    @Test
    public void searchesShowsAnimatedGifsAndSendsTheTappedOne() {
        openChat();
        final View panel = view(R.id.fragment_media_selection_placeholder);
        view(R.id.button_compose_smileys).performClick();
        waitFor("panel shown", () -> panel.getVisibility() == View.VISIBLE);
        view(R.id.checkbox_gifs).performClick();
        final RecyclerView gifs = view(R.id.recycler_gifs);
        // Three results are shown before any text is typed, so the later count of one shows the
        // query was applied.
        waitFor("default list", () -> gifs.getChildCount() == 3);

        ((EditText) view(R.id.field_gifs_search)).setText("thanks");
        // The wait needs both the search command carrying the query and the list shrinking to the
        // single answer.
        waitFor("query sent and answered", () -> command("media:animation:list", "thanks") != null
                && gifs.getChildCount() == 1);
        final ImageView gif = gifs.getChildAt(0).findViewById(R.id.image_gif);
        assertAnimated(gif);

        gif.performClick();
        waitFor("panel closed", () -> panel.getVisibility() == View.GONE);
        // Sending a GIF switches the panel back to the smileys tab, so it opens on smileys next
        // time.
        assertTrue(((CheckBox) view(R.id.checkbox_smileys)).isChecked());
        waitFor("animation sent", () -> command("message:send", "thanks-flip.gif") != null);
        assertEquals("animation", command("message:send", "thanks-flip.gif").get("type").getAsString());
        final RecyclerView list = view(R.id.fragment_messages);
        // The contact request that follows fills the short test screen: look from the top.
        waitFor("animation row", () -> {
            list.scrollToPosition(0);
            return animationRow(list) != null;
        });
        assertAnimated(animationRow(list));
    }

    /** The payload of the first command of that event the stand-in recorded whose JSON contains the text. */
    private static JsonObject command(String event, String text) {
        for (JsonElement command : log().getAsJsonObject().getAsJsonArray("commands")) {
            final JsonObject object = command.getAsJsonObject();
            if (event.equals(object.get("event").getAsString()) && object.get("payload").toString().contains(text)) {
                return object.getAsJsonObject("payload");
            }
        }
        return null;
    }

    /**
     * Returns the image from the first laid-out row that has an R.id.image_message view, or null
     * when no visible row has one.
     */
    private static ImageView animationRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final ImageView image = list.getChildAt(i).findViewById(R.id.image_message);
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    /** Frames cycle: the view's frame drawables change and come round again. */
    private static void assertAnimated(ImageView image) {
        // Identity is used so that distinct frame drawables count as different even if their
        // equals() says otherwise.
        final Set<Drawable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        final Drawable[] last = {null};
        waitFor("frames cycling", () -> {
            final Drawable frame = image.getDrawable();
            // This succeeds only when a non-null frame both differs from the previous poll and was
            // seen earlier. For frames A, B, A it succeeds on the second A; polling the same frame
            // twice in a row does not count as cycling.
            if (frame != null && frame != last[0] && seen.contains(frame)) {
                return true;
            }
            seen.add(frame);
            last[0] = frame;
            return false;
        });
    }
}
