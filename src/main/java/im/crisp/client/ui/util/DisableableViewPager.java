package im.crisp.client.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * This class enables the ability to disable a swiping of the ViewPager.
 * <p>
 * To control the swipe enabling or disabling use {@link #setEnabled(boolean)}.
 */
@SuppressWarnings("WeakerAccess")
public class DisableableViewPager extends ViewPager {
    public DisableableViewPager(@NonNull Context context) {
        super(context);
    }

    public DisableableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, the short circuit skips super entirely. The pager then neither intercepts
        // touches nor tracks drags, and swipes are ignored.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed by the pager.
        return isEnabled() && super.onTouchEvent(event);
    }
}
