package im.crisp.client.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.net.Uri;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.Crisp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * This class provides helpful static functions for retrieving certain information about a
 * device (current language, time zone, etc.).
 */
public final class DeviceInfo {
    /**
     * This is the time format we use when building timestamp tokens.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-HH-mm");

    /**
     * An "infinitely old" {@link Date}.
     */
    public static final Date minDate = new Date(Long.MIN_VALUE);

    /**
     * An "infinitely far into the future" {@link Date}.
     */
    public static final Date maxDate = new Date(Long.MAX_VALUE);

    /**
     * Sentinel identifier of the local welcome message.
     */
    public static final long welcomeMessageId = -10001;

    /**
     * Sentinel identifier of the local contact request (identity picker).
     */
    public static final long contactRequestMessageId = -10002;

    /**
     * Sentinel identifier of the local compose placeholder (typing bubble).
     */
    public static final long composeMessageId = -10003;

    /**
     * Sentinel identifier.
     */
    public static final long sentinelId4 = -10004;

    /**
     * Get a time token made of the current year, month, hour and minute.
     *
     * @return The current time token.
     */
    public static String currentTimestamp() {
        return timestampFormat.format(new Date());
    }

    /**
     * Return a list of current languages in BCP 47 format
     *
     * @return list of current languages
     */
    public static List<String> getLocaleTags() {
        Context context = Crisp.getContext();

        // Without a context there is nothing to read, so the list is empty.
        if (context == null) {
            return Collections.emptyList();
        }

        // API 24 and later expose the whole preference list in order. Older versions expose a
        // single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            List<String> localeTags = new ArrayList<>(localeList.size());
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                String language = locale.getLanguage();
                String country = locale.getCountry();
                // Locales with no language are skipped, so the result may be empty. Only language
                // and country are kept. For example, "en-US" comes out as is, and a locale with no
                // country comes out as just "en".
                if (!language.isEmpty()) {
                    String tag = language + (!country.isEmpty() ? "-" + country : "");
                    localeTags.add(tag);
                }
            }
            return localeTags;
        }

        // At most one tag can be added on this path.
        List<String> localeTags = new ArrayList<>(1);
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (!language.isEmpty()) {
            String tag = language + (!country.isEmpty() ? "-" + country : "");
            localeTags.add(tag);
        }
        return localeTags;
    }

    /**
     * Check if current locale is right-to-left
     *
     * @return true if current locale is rtl, false otherwise
     */
    public static boolean isRightToLeft() {
        // Reads the JVM default locale, not the configuration of the Crisp context.
        int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Return the current device timezone, as expressed in minutes
     *
     * @return The current timezone
     */
    public static int getTimezoneOffsetMinutes() {
        // We want the total number of minutes, not milliseconds
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
    }

    /**
     * Retrieve the current user-agent for this device
     *
     * @return User-Agent string
     */
    public static String getUserAgent() {
        Context context = Crisp.getContext();
        // This placeholder is returned when there is no context or the package lookup fails.
        String userAgent = "<unknown>";

        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                String appName = context.getApplicationInfo().loadLabel(pm).toString();
                long versionCodeLong = PackageInfoCompat.getLongVersionCode(packageInfo);
                // The high 32 bits of the long version code are printed only when non-zero. For
                // example, high 2 and low 5 give "App/2.5", while high 0 and low 42 give "App/42".
                int versionCodeHigh = (int) (versionCodeLong >> 32);
                int versionCodeLow = (int) versionCodeLong;
                String deviceVersionRelease = Build.VERSION.RELEASE;
                String deviceVersionIncremental = Build.VERSION.INCREMENTAL;

                userAgent = appName + '/'
                        + (versionCodeHigh != 0 ? versionCodeHigh + "." : "") + versionCodeLow
                        + " (Version "
                        + deviceVersionRelease
                        + " (Build " + deviceVersionIncremental + "))";
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(Crisp.TAG, "Unable to retrieve app versionCode, set userAgent to " + userAgent);
            }
        }

        return userAgent;
    }

    /**
     * Get the display density of this device as expressed by a scaling factor. The easiest
     * way to think about this value is to imagine a standard mdpi phone to have a density of 1.0,
     * and all other phones to have a scalar relative to that value.
     *
     * @return The current display density of the device.
     */
    public static float getDisplayDensity() {
        Context context = Crisp.getContext();
        // With no context, a density of 4 is assumed. dpToPx(10) then gives 40.
        return context == null ? 4f : context.getResources().getDisplayMetrics().density;
    }

    /**
     * Transform a dimension in px to a dimension in dp.
     *
     * @param px Number to transform
     * @return The number transformed in dp
     */
    public static float pxToDp(float px) {
        // For example, 48 px at density 3.0 is 16 dp.
        return px / getDisplayDensity();
    }

    /**
     * Transform a dimension in dp to a dimension in px.
     *
     * @param dp Number to transform
     * @return The number transformed in px
     */
    public static float dpToPx(int dp) {
        return dp * getDisplayDensity();
    }

    /**
     * Get a resource ID for a given identifier and string type
     *
     * @param name Identifier
     * @return The resource identifier (also known as "R value") corresponding to the current app
     */
    @StringRes
    public static int getStringResourceId(String name) {
        Context context = Crisp.getContext();

        if (context == null) {
            // 0 is never a valid resource ID. getIdentifier also returns 0 when the name is not
            // found.
            return 0;
        }

        String packageName = context.getPackageName();
        Resources res = context.getResources();

        // The lookup is made in the host application's package, by name and "string" type.
        return res.getIdentifier(name, "string", packageName);
    }

    /**
     * Get a resource ID for a given identifier and drawable type
     *
     * @param name Identifier
     * @return The resource identifier (also known as "R value") corresponding to the current app
     */
    @DrawableRes
    public static int getDrawableResourceId(String name) {
        // A null name returns 0 before any context is needed.
        if (name == null) {
            return 0;
        }

        Context context = Crisp.getContext();

        if (context == null) {
            return 0;
        }

        String packageName = context.getPackageName();
        Resources res = context.getResources();

        return res.getIdentifier(name, "drawable", packageName);
    }


    /**
     * Builds an ID from the date's milliseconds shifted left by six bits plus a random value
     * below 64, so that increasing {@code datetime} values produce varying results.
     */
    public static long generateUniqueId(final Date datetime) {
        // The random part fills only the low six bits (0 to 63). Timestamps that differ by a
        // millisecond or more therefore never share an ID, and later ones always give larger
        // values. Two IDs from the same millisecond match with a 1-in-64 chance.
        return (datetime.getTime() << 6)
                + (new Random().nextInt(64));
    }

    /**
     * Opens a URL with an ACTION_VIEW intent (a browser, mail, phone or file viewer). Nothing
     * happens for an empty URL or when no app can open it.
     *
     * @param context The context to start the activity from.
     * @param url     The URL to open.
     */
    public static void openUrl(@NonNull final Context context, @Nullable final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(Crisp.TAG, "No activity to open " + url);
        }
    }
}
