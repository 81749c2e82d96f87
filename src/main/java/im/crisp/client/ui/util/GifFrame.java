/*
 * Wraps one decoded frame bitmap in a BitmapDrawable that takes its density from the library
 * context's resources when a context is set, and stores the frame's display time with it.
 */
package im.crisp.client.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;

/**
 * One frame of an animated GIF, ready to be shown in an ImageView.
 */
public final class GifFrame extends BitmapDrawable {

    /**
     * Size in px of the frames the holders build: GIFs are scaled and center-cropped to it.
     */
    public static final int MAX_WIDTH = (int) DeviceInfo.dpToPx(160);
    /**
     * Like MAX_WIDTH, converted from dp once, when the class is first initialized.
     */
    public static final int MAX_HEIGHT = (int) DeviceInfo.dpToPx(120);

    /**
     * Delay in ms of a frame whose GIF gives none (the usual browser default).
     */
    public static final int DEFAULT_DELAY = 100;

    /**
     * How long this frame stays on screen, in ms.
     */
    private final int delay;

    /**
     * @param bitmap  The frame's pixels.
     * @param delayMs How long the frame stays on screen, in ms.
     */
    public GifFrame(@NonNull Bitmap bitmap, int delayMs) {
        // The superclass needs the resources before any field is set, so they come from a static
        // helper.
        super(getResources(), bitmap);
        this.delay = delayMs;
    }

    @Nullable
    private static Resources getResources() {
        // With no context the drawable uses the default density.
        final Context context = Crisp.getContext();
        return context != null ? context.getResources() : null;
    }
}
