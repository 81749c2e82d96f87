/*
 * Paints a drawable as a repeating pattern. The constructor turns the source into a bitmap and
 * wraps it in a BitmapShader on a single Paint, and draw fills the canvas with that Paint. Alpha
 * and color filter changes go to the same Paint, so they apply to every later draw.
 */
package im.crisp.client.ui.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ShaderDrawable extends Drawable {

    private final Paint paint;

    @SuppressWarnings("SameParameterValue")
    public ShaderDrawable(Drawable drawable, Shader.TileMode tileMode) {
        this.paint = new Paint();
        // The tile mode is used on both axes, so with REPEAT the bitmap tiles horizontally and
        // vertically.
        this.paint.setShader(new BitmapShader(toBitmap(drawable), tileMode, tileMode));
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered once into a new
     * ARGB_8888 bitmap at its intrinsic size, which must be positive or createBitmap throws.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void draw(@NonNull Canvas canvas) {
        // drawPaint covers the whole clip, not only the drawable's bounds.
        canvas.drawPaint(paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @SuppressLint("WrongConstant")
    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        // Reports translucent whatever the bitmap or alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
