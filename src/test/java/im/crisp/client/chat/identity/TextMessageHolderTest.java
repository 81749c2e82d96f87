/*
 * Checks that binding a second preview into the same text row clears what the first preview set on
 * its image. The row is inflated and its content stub is filled with the text layout before the
 * holder is built. One holder is then bound twice: first with an image preview, then with a
 * preview that has no image. Finally the image and play views are read back from the row itself.
 */
package im.crisp.client.chat.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.internal.model.Preview;

/** A text row reused for another message keeps nothing of the previous message's preview. */
@RunWith(RobolectricTestRunner.class)
public class TextMessageHolderTest {

    @Test
    public void aPreviewWithoutImageHidesTheImageOfTheRowsPreviousPreview() {
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrispTheme_NoActionBar_Blue);
        // Built as MessageListAdapter builds a text row.
        final View row = LayoutInflater.from(context).inflate(R.layout.row_message_content, null, false);
        // Giving the stub its layout and inflating it before the holder is constructed puts the
        // text layout's views into the row, so they exist when the holder is created.
        final ViewStub stub = row.findViewById(R.id.content_message);
        stub.setLayoutResource(R.layout.message_content_text);
        stub.inflate();
        final TextMessageHolder holder = new TextMessageHolder(context, row);

        holder.bind(context, new Preview("https://help.example.org/a", "Tracking", "https://help.example.org/a.png", true));
        // This preview has no image and false for its last flag, so anything still visible or
        // clickable afterwards can only come from the first bind.
        holder.bind(context, new Preview("https://help.example.org/b", "Returns", null, false));

        final View image = row.findViewById(R.id.image_preview_message);
        assertEquals(View.GONE, image.getVisibility());
        assertFalse(image.hasOnClickListeners());
        assertEquals(View.GONE, row.findViewById(R.id.play_image_preview_message).getVisibility());
    }
}
