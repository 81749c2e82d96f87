/*
 * Fills the compose field with a word and puts the cursor at its end, then opens the media panel
 * from the smiley button and taps the second smiley. The panel must close again and the field must
 * hold the word followed by that smiley's text.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** The compose bar's smiley button opens the media panel; a tapped smiley goes into the field. */
public class SmileysTest extends ChatTestBase {

    @Test
    public void tappedSmileyIsInsertedAndClosesThePanel() {
        openChat();
        final View panel = view(R.id.fragment_media_selection_placeholder);
        final EditText field = view(R.id.field_compose);
        field.setText("hi");
        field.setSelection(2);
        assertEquals(View.GONE, panel.getVisibility());

        view(R.id.button_compose_smileys).performClick();
        final RecyclerView smileys = view(R.id.recycler_smileys);
        // More than one child is needed because the tap below uses index 1.
        waitFor("smileys shown", () -> panel.getVisibility() == View.VISIBLE && smileys.getChildCount() > 1);

        smileys.getChildAt(1).findViewById(R.id.image_smiley).performClick();
        waitFor("panel closed", () -> panel.getVisibility() == View.GONE);
        assertEquals("hi :$", field.getText().toString());
    }
}
