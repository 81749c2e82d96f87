/*
 * Keeps one process-wide tracker, created lazily under the class lock. Its only state is a weak
 * reference that is replaced whenever a new activity is reported.
 */
package im.crisp.client.ui.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that was resumed last. The activity is held weakly, so tracking it never
 * keeps a destroyed activity in memory.
 */
public final class ActivityTracker {

    @Nullable
    private static ActivityTracker instance;

    @NonNull
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityTracker() {
    }

    @NonNull
    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * @param activity The activity now in the foreground.
     */
    public void setCurrentActivity(@Nullable Activity activity) {
        // A null activity is stored as an empty reference, so the field itself never becomes null.
        currentActivity = new WeakReference<>(activity);
    }
}
