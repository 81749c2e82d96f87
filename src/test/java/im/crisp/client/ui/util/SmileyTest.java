/*
 * Checks which substrings Smiley.getSmiledString turns into ImageSpans and how wide their
 * drawables are. The static context field on Crisp is set by reflection before each test and
 * cleared afterwards. The spans helper lists span ranges as sorted start-end strings, so each case
 * compares a whole set of positions in one string.
 */
package im.crisp.client.ui.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import im.crisp.client.Crisp;

/** Which texts become smiley images: boundaries, one image per emoticon, size by whole-text match. */
@RunWith(RobolectricTestRunner.class)
public class SmileyTest {

    @Before
    public void setContext() throws Exception {
        // Set before each test and nulled after it, so no other test sees this context.
        context(RuntimeEnvironment.getApplication());
    }

    @After
    public void clearContext() throws Exception {
        context(null);
    }

    @Test
    public void everySmileyTextBecomesItsOwnSingleLargeImage() {
        // Each smiley's text standing alone should give exactly one span covering the whole text.
        for (Smiley smiley : Smiley.getList()) {
            final Spanned text = Smiley.getSmiledString(smiley.toText());
            final ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
            assertEquals(smiley.name(), 1, spans.length);
            assertEquals(smiley.name(), 0, text.getSpanStart(spans[0]));
            assertEquals(smiley.name(), text.length(), text.getSpanEnd(spans[0]));
            // A whole-text match gives width 32; the same smiley inside other text gives 16, as
            // checked below.
            assertEquals(smiley.name(), 32, spans[0].getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void matchesOnlyBetweenBoundaries() {
        assertEquals("[3-5]", spans("hi :) there"));
        // Enclosing parentheses count as boundaries, so only the inner emoticon at 1-4 matches.
        assertEquals("[1-4]", spans("(:-D)"));
        // Two emoticons separated by a space each get their own span.
        assertEquals("[0-2, 3-5]", spans("<3 +1"));
        // Emoticons that touch letters or sit inside a link are left as plain text.
        assertEquals("[]", spans("a:) 8)b http://x.org/:P"));
        final Spanned small = Smiley.getSmiledString("ok :)");
        assertEquals(16, small.getSpans(0, small.length(), ImageSpan.class)[0].getDrawable().getIntrinsicWidth());
    }

    private static String spans(String text) {
        final Spanned spanned = Smiley.getSmiledString(text);
        final List<String> ranges = new ArrayList<>();
        for (ImageSpan span : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
            ranges.add(spanned.getSpanStart(span) + "-" + spanned.getSpanEnd(span));
        }
        // Sorting removes any dependence on the order getSpans returns.
        ranges.sort(null);
        return ranges.toString();
    }

    private static void context(Object value) throws Exception {
        // Writes the private static field directly; passing null clears it.
        final Field field = Crisp.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, value);
    }
}
