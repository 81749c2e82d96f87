/*
 * Draws a filled rounded rectangle over the full bounds with one anti-aliased paint. The paint's
 * colour is the base colour or, when a tint list is set, the tint's colour for the current state.
 * setTintList stores the list and applies the current state at once, and onStateChange recomputes
 * the colour on each state change. Alpha and the colour filter go straight to the paint.
 */
package im.crisp.client.ui.util;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A rectangle filled with one colour, its corners rounded with the given radius. A radius of at
 * least half the shorter side gives a pill, or a circle on a square. A tint list (a view's
 * background tint) replaces the fill colour for the drawable's state.
 */
public final class BorderDrawable extends Drawable {

    /**
     * Default corner radius in px (2dp).
     */
    public static final float DEFAULT_RADIUS = DeviceInfo.dpToPx(2);

    /**
     * Corner radius in px (4dp) for boxes rounded on all corners, such as link preview titles.
     */
    public static final float LARGE_RADIUS = DeviceInfo.dpToPx(4);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so drawing allocates nothing.
     */
    private final RectF rect = new RectF();
    private final float radius;
    @ColorInt
    private final int color;
    @Nullable
    private ColorStateList tint;

    /**
     * @param color  Fill colour.
     * @param radius Corner radius in px.
     */
    public BorderDrawable(@ColorInt int color, float radius) {
        this.radius = radius;
        this.color = color;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void draw(@NonNull Canvas canvas) {
        // The bounds are read on each draw, so a resize needs no other hook.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        this.tint = tint;
        // Applies the new tint immediately rather than waiting for the next state change; a null
        // tint restores the base colour.
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        // Only a tint that varies by state makes the drawable stateful, so the view pushes state
        // changes only then.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        // A state the tint doesn't list falls back to the base colour, the default argument of
        // getColorForState.
        paint.setColor(tint != null ? tint.getColorForState(state, color) : color);
        invalidateSelf();
        // Tells the framework whether the state can change the look; without a tint it never can.
        return tint != null;
    }

    @SuppressLint("WrongConstant")
    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
