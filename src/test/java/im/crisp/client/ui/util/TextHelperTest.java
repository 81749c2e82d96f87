/*
 * Checks TextHelper's trimming and its email and phone tests, each against valid, partial or
 * embedded, and null input.
 */
package im.crisp.client.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the compose bar sends (trimToNull) and what the identity picker accepts (email, phone). */
@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

    @Test
    public void trimsBlankInputToNull() {
        // Outer whitespace is removed, but the run of spaces inside the text is kept.
        assertEquals("hello  you", TextHelper.trimToNull(" \n hello  you\t "));
        assertNull(TextHelper.trimToNull(" \n\t "));
        assertNull(TextHelper.trimToNull(""));
    }

    @Test
    public void acceptsOnlyWholeEmailsAndPhones() {
        assertTrue(TextHelper.isEmail("jane.doe+chat@example.co.uk"));
        assertFalse(TextHelper.isEmail("jane@"));
        // A valid address inside other text is rejected, so the whole string must match.
        assertFalse(TextHelper.isEmail("mail jane@example.com"));
        assertFalse(TextHelper.isEmail(null));
        assertTrue(TextHelper.isPhone("+33 6 12 34 56 78"));
        assertTrue(TextHelper.isPhone("(555) 010-9999"));
        // Digits preceded by words are rejected, in the same way as the embedded email.
        assertFalse(TextHelper.isPhone("call 0612345678"));
        assertFalse(TextHelper.isPhone("jane@example.com"));
        assertFalse(TextHelper.isPhone(null));
    }
}
