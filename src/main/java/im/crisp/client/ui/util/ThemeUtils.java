/*
 * Resolves the theme color chosen in the cached settings into Android resources. getThemeColor
 * reads the color from DataCache and falls back to DEFAULT. The static methods turn its key into a
 * style name, and the ThemeColor getters turn it into color resource names, each looked up by name
 * in the app's package. A lookup with no context or no matching resource yields 0.
 */
package im.crisp.client.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.cache.DataCache;
import im.crisp.client.bus.event.SettingsEvent;

@SuppressWarnings({"RedundantSuppression"})
public final class ThemeUtils {

    // Capitalises only the first letter of the key, so BLUE_GREY ("bluegrey") resolves the style
    // "CrispTheme.NoActionBar.Bluegrey".
    public static int getNoActionBarThemeId() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        ThemeColor themeColor = ThemeColor.getThemeColor();
        String name = "CrispTheme.NoActionBar." + themeColor.key.substring(0, 1).toUpperCase() + themeColor.key.substring(1);
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    // Uses the same naming rule with the "CrispTheme.Dialog." prefix, e.g. DEEP_ORANGE gives
    // "CrispTheme.Dialog.Deeporange".
    public static int getDialogThemeId() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        }
        ThemeColor themeColor = ThemeColor.getThemeColor();
        String name = "CrispTheme.Dialog." + themeColor.key.substring(0, 1).toUpperCase() + themeColor.key.substring(1);
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public enum ThemeColor {
        /**
         * DEFAULT shares the key "blue" with BLUE, so both resolve to the same styles and colors.
         */
        @SerializedName("default")
        DEFAULT("blue"),
        @SerializedName("amber")
        AMBER("amber"),
        @SerializedName("black")
        BLACK("black"),
        @SerializedName("blue")
        BLUE("blue"),
        @SerializedName("blue_grey")
        BLUE_GREY("bluegrey"),
        @SerializedName("light_blue")
        LIGHT_GLUE("lightblue"),
        @SerializedName("brown")
        BROWN("brown"),
        @SerializedName("cyan")
        CYAN("cyan"),
        @SerializedName("green")
        GREEN("green"),
        @SerializedName("light_green")
        LIGHT_GREEN("lightgreen"),
        @SerializedName("grey")
        GREY("grey"),
        @SerializedName("indigo")
        INDIGO("indigo"),
        @SerializedName("orange")
        ORANGE("orange"),
        @SerializedName("deep_orange")
        DEEP_ORANGE("deeporange"),
        @SerializedName("pink")
        PINK("pink"),
        @SerializedName("purple")
        PURPLE("purple"),
        @SerializedName("deep_purple")
        DEEP_PURPLE("deeppurple"),
        @SerializedName("red")
        RED("red"),
        @SerializedName("teal")
        TEAL("teal");

        private static final String THEME = "theme_";
        private static final String REGULAR = "_regular";
        private static final String SHADE_600 = "_shade600";
        private static final String SHADE_700 = "_shade700";
        private static final String SHADE_800 = "_shade800";
        private static final String SHADE_900 = "_shade900";

        /**
         * Lower-case name fragment without separators, used in every style and color resource name
         * built here.
         */
        private final String key;

        ThemeColor(String key) {
            this.key = key;
        }

        /**
         * Returns the color from the cached settings when both the cache instance and its settings
         * exist, otherwise DEFAULT.
         */
        public static ThemeColor getThemeColor() {
            DataCache dataCache = DataCache.getInstance();
            if (dataCache != null) {
                SettingsEvent settings = dataCache.getSettings();
                if (settings != null) {
                    return settings.settings.themeColor;
                }
            }
            return DEFAULT;
        }

        /**
         * Returns the given color with alpha
         *
         * @param color color to convert
         * @param alpha the alpha value between (0.0-1.0)
         *
         * @return ARGB color
         * @see Color
         */
        @ColorInt
        public static int addAlpha(@ColorInt int color, float alpha) {
            // Scales alpha to 0–255 with rounding and replaces the color's own alpha. For example,
            // 0.5 gives round(127.5) = 128, so 0xFF2196F3 becomes 0x802196F3. Alpha must stay
            // within 0.0–1.0 for the result to fit the 0–255 channel.
            int alphaInt = Math.round(alpha * 255);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            return Color.argb(alphaInt, red, green, blue);
        }

        /**
         * Looks the name up as a color resource. It returns 0, fully transparent black, when there
         * is no context or no such resource, and this is the same value as a real transparent
         * color.
         */
        @ColorInt
        private int getColor(String colorName) {
            Context context = Crisp.getContext();
            if (context == null) {
                return 0;
            }
            Resources res = context.getResources();
            int resId = res.getIdentifier(colorName, "color", context.getPackageName());
            return resId != 0 ? res.getColor(resId) : 0;
        }

        public final String getKey() {
            return key;
        }

        @ColorInt
        public final int getRegular() {
            // Builds names such as "theme_bluegrey_regular". The shade getters differ only in
            // suffix, e.g. "theme_bluegrey_shade700".
            final String colorName = THEME + getKey() + REGULAR;
            return getColor(colorName);
        }

        @ColorInt
        public final int getShade600() {
            final String colorName = THEME + getKey() + SHADE_600;
            return getColor(colorName);
        }

        @ColorInt
        public final int getShade700() {
            final String colorName = THEME + getKey() + SHADE_700;
            return getColor(colorName);
        }

        @ColorInt
        public final int getShade800() {
            final String colorName = THEME + getKey() + SHADE_800;
            return getColor(colorName);
        }

        @ColorInt
        public final int getShade900() {
            final String colorName = THEME + getKey() + SHADE_900;
            return getColor(colorName);
        }
    }
}
