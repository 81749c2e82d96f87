/*
 * Drives AttachmentDialog three times against one host fragment and checks the result codes it
 * delivers. An activity is built with the theme, and a Target fragment with no view is added to
 * it. For each pick, choose opens a fresh dialog aimed at that target, taps a button or cancels,
 * and checks that the dialog is gone. Target records each result code in arrival order, so the
 * final list shows both which code each action sends and that exactly one arrives per opening.
 */
package im.crisp.client.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.crisp.client.R;

/** AttachmentDialog reports photo, file or cancel to its target fragment. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDialogTest {
    /**
     * Request code passed to setTargetFragment; Target asserts that every result carries it back.
     */
    private static final int REQUEST = 7;

    /** Stands for the fragment that opens the dialog; keeps what it is told. */
    public static class Target extends Fragment {
        /**
         * Result codes in arrival order; the test compares them with photo, file, cancel.
         */
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            assertEquals(REQUEST, requestCode);
            results.add(resultCode);
        }
    }

    @Test
    public void reportsPhotoFileAndCancelToItsTarget() {
        final ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so it is in place when the activity is created and the
        // dialog's views are later inflated.
        controller.get().setTheme(R.style.CrispTheme_NoActionBar_Blue);
        final FragmentManager manager = controller.setup().get().getSupportFragmentManager();
        final Target target = new Target();
        manager.beginTransaction().add(target, "target").commitNow();

        choose(manager, target, R.id.button_attachment_photo);
        choose(manager, target, R.id.button_attachment_file);
        // Zero is not a button id here; choose treats it as a cancel.
        choose(manager, target, 0);

        assertEquals(Arrays.asList(AttachmentDialog.RESULT_PHOTO, AttachmentDialog.RESULT_FILE,
                AttachmentDialog.RESULT_CANCEL), target.results);
        // Runs the activity through the rest of its lifecycle so the test ends with it destroyed.
        controller.pause().stop().destroy();
    }

    /** Opens the dialog for the target, then taps the button with this id, or cancels it (0). */
    @SuppressWarnings("deprecation")
    private static void choose(FragmentManager manager, Fragment target, int button) {
        final AttachmentDialog dialog = AttachmentDialog.newInstance();
        dialog.setTargetFragment(target, REQUEST);
        dialog.show(manager, "attachment");
        // Idling the main looper runs the pending show transaction, so requireDialog has a dialog
        // to return.
        shadowOf(Looper.getMainLooper()).idle();
        if (button == 0) {
            dialog.requireDialog().cancel();
        } else {
            dialog.requireDialog().findViewById(button).performClick();
        }
        // The second idle lets the dismissal run before checking that no fragment is left under
        // the tag, so each call starts from a clean manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.findFragmentByTag("attachment"));
    }
}
