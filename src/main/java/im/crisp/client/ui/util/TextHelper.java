package im.crisp.client.ui.util;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("RedundantSuppression")
public final class TextHelper {

    /**
     * Underline a string
     *
     * @param text String to underline
     * @return underlined String
     */
    @Nullable
    public static SpannableString underline(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final SpannableString content = new SpannableString(text);
        // The span covers the whole text and uses no flags.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    /**
     * Trim whitespaces and return null when the trimmed string is empty
     *
     * @param value String to trim
     *
     * @return trimmed value or null
     */
    public static @Nullable String trimToNull(String value) {
        // value must not be null. Whitespace-only input such as "  " gives null.
        String trimmedValue = value.trim();
        return trimmedValue.isEmpty() ? null : trimmedValue;
    }

    /**
     * Check if a string is a valid email address.
     *
     * @param value String to validate
     *
     * @return true if string is a email address
     */
    public static boolean isEmail(@Nullable String value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Check if a string is a valid phone number
     *
     * @param value String to validate
     *
     * @return true if string is a phone number
     */
    public static boolean isPhone(@Nullable String value) {
        // Like isEmail, the whole value must match, not a substring.
        return value != null && Patterns.PHONE.matcher(value).matches();
    }

    /**
     * @param text A URL as text
     * @return the URL, or null when the text is missing, empty or malformed
     */
    public static @Nullable URL toUrl(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new URL(text);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
