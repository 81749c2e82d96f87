/*
 * Exercises file, audio and image messages end to end: the test injects operator messages, taps
 * the download buttons to check the ACTION_VIEW intents, and long-presses an image row to open
 * GalleryFragment. In the gallery it finds the ZoomImageView page inside the DisableableViewPager,
 * pinches it and checks that swiping turns off and a wider bitmap is drawn. It then closes the
 * gallery and reuses the image view with a URL that yields no picture. The helpers find rows and
 * nested views in the message RecyclerView and build the synthetic two-finger touch stream that
 * pinch() dispatches.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.net.URL;

import im.crisp.client.ui.chat.GalleryFragment;
import im.crisp.client.ui.util.DisableableViewPager;
import im.crisp.client.ui.util.UrlImageView;
import im.crisp.client.ui.zoom.ZoomImageView;

/** File, audio and image messages, the gallery and its pinch zoom. */
public class FileImageMessageTest extends ChatTestBase {

    @Test
    public void opensFilesShowsImagesAndZoomsThemInTheGallery() throws Exception {
        openChat();
        // The file row is found by "report.pdf" below, so the text the row shows must contain that
        // name even though this payload only gives the type.
        operator("message", "{\"type\": \"file\"}");
        waitFor("file row", () -> String.join("\n", messages()).contains("report.pdf"));
        final View download = row("report.pdf").findViewById(R.id.download_message);
        download.performClick();
        // getNextStartedActivity pops the intent off the shadow's queue, so the audio check below
        // reads the next one rather than this one.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "/static/report.pdf", opened.getDataString());
        // An audio message shows as a file row too.
        operator("message", "{\"type\": \"audio\", \"content\": {\"url\": \"/static/voice.m4a\", \"type\": \"audio/mp4\"}}");
        waitFor("audio row", () -> String.join("\n", messages()).contains("voice.m4a"));
        row("voice.m4a").findViewById(R.id.download_message).performClick();
        assertEquals(base + "/static/voice.m4a", shadowOf(activity).getNextStartedActivity().getDataString());

        operator("message", "{\"type\": \"image\"}");
        waitFor("image row", () -> list().findViewById(R.id.image_message_placeholder) != null);
        final UrlImageView image = find(list().findViewById(R.id.image_message_placeholder), UrlImageView.class);
        waitFor("image shown", () -> image.getDrawable() instanceof BitmapDrawable);

        // The long press goes to the whole row, found by walking up from the image, not to the
        // image view itself.
        assertTrue(rowOf(image).performLongClick());
        waitFor("gallery open", () -> gallery() != null && gallery().getView() != null);
        final DisableableViewPager pager = gallery().getView().findViewById(R.id.pager_gallery);
        waitFor("gallery page", () -> find(pager, ZoomImageView.class) != null);
        final ZoomImageView page = find(pager, ZoomImageView.class);
        waitFor("gallery image", () -> page.getDrawable() instanceof BitmapDrawable);
        // The pager must allow swiping before the pinch, so the later assertFalse shows that
        // zooming turned it off.
        assertTrue(pager.isEnabled());

        // The width is read before the pinch so it can be compared with the width of the bitmap
        // drawn after zooming.
        final int width = ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
        pinch(page, 60, 300);
        assertFalse("swiping is off while zoomed", pager.isEnabled());
        assertTrue("zoomed in", ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() > width);

        gallery().getView().findViewById(R.id.button_gallery_close).performClick();
        waitFor("gallery closed", () -> gallery() == null);
        // The container has no child left, so closing removes the fragment's view rather than only
        // hiding it.
        assertEquals(0, ((ViewGroup) view(R.id.fragment_gallery)).getChildCount());

        // The row reused for an image that can't be had shows no picture rather than this one.
        image.setImageURL(new URL(base + "/static/no-such.png"));
        // A URL that cannot be loaded must clear the drawable, so the reused view never keeps
        // showing the earlier image.
        waitFor("no picture", () -> image.getDrawable() == null);
    }

    private GalleryFragment gallery() {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery);
    }

    private RecyclerView list() {
        return view(R.id.fragment_messages);
    }

    /** The message row (direct child of the list) holding the view. */
    private View rowOf(View view) {
        View row = view;
        while (row.getParent() != list()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Only rows currently laid out as children are searched, and when none matches an
     * AssertionError is thrown instead of returning null.
     */
    private View row(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (texts(list().getChildAt(i)).contains(text)) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Searches depth first and returns the first match in pre-order, checking the view itself
     * before its children, or null when nothing in the subtree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Two fingers on a horizontal line around the view's centre, moving from span `from` to `to`. */
    private static void pinch(View view, float from, float to) {
        // With from 60 and to 300, the moves go through spans 120, 180, 240 and 300, each computed
        // as from + 240 * step / 4.
        final float cx = view.getWidth() / 2f;
        final float cy = view.getHeight() / 3f;
        final long down = SystemClock.uptimeMillis();
        // Only pointer 0 goes down at first, at the left edge of the starting span; the second
        // finger joins in the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        // The pointer index is packed into the action, so this event says pointer index 1 went
        // down while pointer 0 stays down.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * step / 4));
        }
        // Pointer 1 lifts at the final span, and pointer 0 then ends the gesture alone, 50 ms
        // after it started.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
    }

    /**
     * Pointer 0 sits span / 2 left of cx and pointer 1 span / 2 right of it, both at cy, so their
     * distance equals span. For example, cx 200 and span 60 give x values 170 and 230.
     */
    private static MotionEvent twoFingers(long down, int action, float cx, float cy, float span) {
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event keeps the gesture's down time and takes the current time as its event time;
        // after the pointer arrays come meta state, button state, x and y precision, device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
