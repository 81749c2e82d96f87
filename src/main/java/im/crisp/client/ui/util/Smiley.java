/*
 * Turns text emoticons into inline images. Each constant pairs a JSON name with a key that names a
 * "smiley_<key>" drawable, a regex that finds the emoticon, and a canonical text form.
 * getSmiledString runs the regexes over a message and places an ImageSpan from getBitmap over each
 * match. getBitmap resolves the drawable through getDrawableResId and scales it to a SmileySize.
 * Every lookup needs Crisp.getContext() to be non-null; without it the text comes back without
 * images.
 */
package im.crisp.client.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Smiley {
    @SerializedName("angry")
    ANGRY("angry"),
    @SerializedName("blushing")
    BLUSHING("blushing"),
    @SerializedName("confused")
    CONFUSED("confused"),
    @SerializedName("cool")
    COOL("cool"),
    @SerializedName("crying")
    CRYING("crying"),
    @SerializedName("embarrased")
    EMBARRASED("embarrased"),
    @SerializedName("heart")
    HEART("heart"),
    @SerializedName("laughing")
    LAUGHING("laughing"),
    @SerializedName("sad")
    SAD("sad"),
    @SerializedName("sick")
    SICK("sick"),
    /**
     * The JSON name keeps the hyphen but the key drops it, so the drawable looked up is
     * smiley_bigsmile.
     */
    @SerializedName("big-smile")
    BIG_SMILE("bigsmile"),
    @SerializedName("small-smile")
    SMALL_SMILE("smallsmile"),
    @SerializedName("surprised")
    SURPRISED("surprised"),
    @SerializedName("thumbs-up")
    THUMBS_UP("thumbsup"),
    @SerializedName("tongue")
    TONGUE("tongue"),
    @SerializedName("winking")
    WINKING("winking");

    /**
     * Each pattern has three groups. Group 1 needs the start of text, a whitespace or "(" before
     * the emoticon; group 2 is the emoticon; group 3 needs the end of text, a whitespace or ")"
     * after it. Most patterns take "=" or ":" as eyes and an optional "-", so ":)", ":-)", "=)"
     * and "=-)" all match SMALL_SMILE.
     */
    private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");
    private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");
    private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");
    /**
     * The tear may be a straight apostrophe or the right single quotation mark U+2019.
     */
    private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|\u2019)(?:-)?\\()($|\\s|\\))");
    private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");
    private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");
    private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|\u2019)D)($|\\s|\\))");
    private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");
    private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");
    private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");
    private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");
    private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");
    private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\+1)($|\\s|\\))");
    private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");
    private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    private final String key;

    Smiley(String key) {
        this.key = key;
    }

    /**
     * Sets the order in which getSmiledString applies the patterns, which differs from declaration
     * order; a new fixed-size list is returned on each call.
     */
    public static List<Smiley> getList() {
        return Arrays.asList(ANGRY, BLUSHING, CONFUSED, COOL, CRYING, EMBARRASED, HEART, LAUGHING, SAD, SICK, SMALL_SMILE, BIG_SMILE, THUMBS_UP, SURPRISED, TONGUE, WINKING);
    }

    @NonNull
    public static SpannableStringBuilder getSmiledString(@NonNull String text) {
        final SpannableStringBuilder content = new SpannableStringBuilder(text);
        final Context context = Crisp.getContext();

        if (context != null) {
            for (Smiley smiley : Smiley.getList()) {
                // Matching runs on the original text, whose indices equal those of content because
                // content only gains spans and is never edited.
                Matcher matcher = smiley.getRegex().matcher(text);
                // Loaded lazily, at most once per smiley per call, and reused for all its matches,
                // so the first match decides the size.
                Bitmap bitmap = null;

                while (matcher.find()) {
                    final int matched = matcher.group().length();
                    // LARGE only when the whole match, boundaries included, spans the entire text.
                    // ":)" alone (2 of 2 chars) or " :) " (4 of 4) gets 32 dp, while "hi :)"
                    // matches " :)" (3 of 5) and gets 16 dp.
                    final SmileySize smileySize = matched == text.length() ? SmileySize.LARGE : SmileySize.SMALL;
                    final int start = matcher.start(2);
                    final int end = matcher.end(2);

                    if (bitmap == null) {
                        bitmap = smiley.getBitmap(smileySize);
                    }

                    // If the bitmap cannot be loaded, the emoticon stays as plain text.
                    if (bitmap != null) {
                        // The span covers group 2 only, so a surrounding "(" or space stays
                        // visible.
                        content.setSpan(new ImageSpan(context, bitmap), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                }
            }
        }

        return content;
    }

    /**
     * Returns a square bitmap of the requested dp size converted to pixels, scaled without
     * filtering. It returns null when there is no context, no matching drawable, or the resource
     * cannot be decoded into a bitmap.
     */
    @Nullable
    public final Bitmap getBitmap(SmileySize smileySize) {
        final Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        final int drawableRes = getDrawableResId();
        if (drawableRes == 0) {
            return null;
        }

        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        return icon != null ? Bitmap.createScaledBitmap(icon, (int) DeviceInfo.dpToPx(smileySize.size), (int) DeviceInfo.dpToPx(smileySize.size), false) : null;
    }

    /**
     * Resolves "smiley_" + key as a drawable in the app's package, e.g. "smiley_thumbsup".
     * getIdentifier yields 0 when no such resource exists, and 0 is also returned without a
     * context.
     */
    public final int getDrawableResId() {
        final Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }

        final String name = "smiley_" + key;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public final Pattern getRegex() {
        switch (this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case SURPRISED:
                return REGEX_SURPRISED;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case TONGUE:
                return REGEX_TONGUE;
            case WINKING:
                return REGEX_WINKING;
            default:
                return null;
        }
    }

    /**
     * Gives the shortest form, with ":" eyes and no "-", which the constant's own pattern also
     * matches. For example SMALL_SMILE yields ":)", although ":-)" and "=)" are recognised too.
     */
    public final String toText() {
        switch (this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case SURPRISED:
                return ":o";
            case THUMBS_UP:
                return "+1";
            case TONGUE:
                return ":P";
            case WINKING:
                return ";)";
            default:
                return "";
        }
    }

    /**
     * Edge length of a rendered smiley in dp, converted to pixels in getBitmap.
     */
    public enum SmileySize {
        SMALL(16),
        LARGE(32);

        private final int size;

        SmileySize(int size) {
            this.size = size;
        }

    }
}
