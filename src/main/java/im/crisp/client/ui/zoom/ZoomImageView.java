/*
 * Shows a bitmap fitted into the area above a fixed bottom margin. When the bitmap had to shrink
 * to fit, it can also be pinch-zoomed and panned. setBitmap measures the view, derives the fit
 * scale and zoom limits, fits the image and reports an offset to the listener. Each zoom renders a
 * rescaled copy of the bitmap and positions it with a translation-only image matrix, while
 * offsetX, offsetY and currentScale track where it sits. Panning is handled only after a scale
 * gesture has switched zooming mode on.
 */
package im.crisp.client.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.UrlImageView;

import java.lang.ref.WeakReference;

/**
 * Custom image view supporting pinch zoom
 */
public final class ZoomImageView extends UrlImageView {

    /**
     * Reserved at the bottom: fitting uses the view height minus this, while the zoom limits and
     * pan clamping use the full height.
     */
    private static final int bottomOffset = (int) DeviceInfo.dpToPx(72);
    /**
     * Picks the axis zoomTo clamps against: the one whose full-view ratio was the smaller.
     */
    private static final int MODE_WIDTH = 0;
    private static final int MODE_HEIGHT = 1;

    public interface Listener {

        void onZoomStarted(@NonNull ZoomImageView imageView);

        void onOffsetChanged(int position, int offset);
    }

    private int position;
    private WeakReference<Listener> listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Bitmap bitmap;
    private boolean isScaling;
    private int viewWidth;
    private int viewHeight;
    private int contentHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private int fitMode;
    /**
     * Scale of the shown bitmap relative to the original; offsetX and offsetY are its top-left
     * corner in view pixels.
     */
    private float currentScale;
    private float minScale;
    /**
     * minZoom and maxZoom bound pinch scales. They are assigned only when the fit scale is below
     * 1, which is also the only case where touch handling is installed.
     */
    private float minZoom;
    private float maxZoom;
    private float offsetX;
    private float offsetY;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Compute the scale that will make the image "fit" on the screen
     */
    private void computeMinScale() {
        // Reads measured sizes, so the view must already have been laid out.
        this.viewWidth = this.getMeasuredWidth();
        this.viewHeight = this.getMeasuredHeight();
        this.contentHeight = this.viewHeight - bottomOffset;
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        float widthRatio = this.viewWidth / (float) this.bitmapWidth;
        float heightRatio = this.contentHeight / (float) this.bitmapHeight;
        // For example, a 2000x1000 bitmap in a 1000x1800 view with 1600 px of content height gives
        // min(0.5, 1.6) = 0.5, so it fits by width at half size.
        this.minScale = Math.min(widthRatio, heightRatio);
        // Bitmaps that fit at full size keep minScale at 1 or more and get no zoom limits here.
        if (this.minScale < 1) {
            widthRatio = this.viewWidth / (float) this.bitmapWidth;
            heightRatio = this.viewHeight / (float) this.bitmapHeight;
            float minRatio = Math.min(widthRatio, heightRatio);
            // Same example: minZoom = min(0.5, 1.8) = 0.5 with MODE_WIDTH, and maxZoom = max(2,
            // 0.56) = 2, so pinching spans scales 0.5 to 2.
            this.minZoom = minRatio;
            // Exact float equality holds because minRatio is one of the two compared values.
            this.fitMode = minRatio == widthRatio ? MODE_WIDTH : MODE_HEIGHT;
            widthRatio = bitmapWidth / (float) viewWidth;
            heightRatio = bitmapHeight / (float) viewHeight;
            this.maxZoom = Math.max(widthRatio, heightRatio);
        }
    }

    /**
     * Enable scale transform mode
     */
    private void startZoom() {
        // Turning isScaling on makes the touch listener also feed scroll events to the pan
        // detector.
        this.isScaling = true;
        this.updateTouchListener();
        // setListener must have run before this, because the WeakReference field itself is
        // dereferenced.
        Listener callback = this.listener.get();
        if (callback != null) {
            callback.onZoomStarted(this);
        }
    }

    /**
     * Apply the zoom transform on the current image
     *
     * @param scale  factor on scale transform
     * @param focusX x position of the focus center
     * @param focusY y position of the focus center
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Scaling is applied by rendering a new bitmap on each call; the image matrix only
        // translates.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                this.bitmap,
                0,
                0,
                this.bitmapWidth,
                this.bitmapHeight,
                matrix,
                false
        );
        this.setImageBitmap(resizedBitmap);
        // Keeps the pinch focus fixed. With offsetX = 100, focusX = 300, currentScale 0.5 and
        // scale 1, dx = 200 becomes 400, so offsetX moves to -100 and the original pixel 400 stays
        // under the finger.
        int dx = (int) (focusX - this.offsetX);
        int dxScaled = (int) (dx / this.currentScale * scale);
        int dy = (int) (focusY - this.offsetY);
        int dyScaled = (int) (dy / this.currentScale * scale);
        float dOffsetX = this.offsetX - (dxScaled - dx);
        float dOffsetY = this.offsetY - (dyScaled - dy);
        int destWidth = (int) (this.bitmapWidth * scale);
        int destHeight = (int) (this.bitmapHeight * scale);
        // "Block" should stuck to its matching side
        switch (this.fitMode) {
            case MODE_WIDTH:
                if (dOffsetX < this.viewWidth - destWidth) {
                    dOffsetX = this.viewWidth - destWidth;
                } else if (dOffsetX > 0) {
                    dOffsetX = 0;
                }
                break;
            case MODE_HEIGHT:
                if (dOffsetY < this.viewHeight - destHeight) {
                    dOffsetY = this.viewHeight - destHeight;
                } else if (dOffsetY > 0) {
                    dOffsetY = 0;
                }
                break;
        }
        Matrix translation = new Matrix();
        translation.setTranslate(dOffsetX, dOffsetY);
        this.setImageMatrix(translation);
        // Stored last, because the dx scaling above divides by the previous scale.
        this.currentScale = scale;
        this.offsetX = dOffsetX;
        this.offsetY = dOffsetY;
    }

    /**
     * Move the image into the current view
     *
     * @param distanceX x distance
     * @param distanceY y distance
     */
    private void scrollBy(float distanceX, float distanceY) {
        // GestureDetector distances run opposite to the finger's movement, so subtracting them
        // makes the image follow the finger.
        float dX = this.offsetX - distanceX;
        float dY = this.offsetY - distanceY;
        int destWidth = (int) (this.bitmapWidth * this.currentScale);
        int destHeight = (int) (this.bitmapHeight * this.currentScale);
        // Expectation for "dX" to be inside block
        if (destWidth >= this.viewWidth) {
            if (dX >= 0) {
                dX = 0;
            } else if (dX < this.viewWidth - destWidth) {
                dX = this.viewWidth - destWidth;
            }
        } else {
            if (dX <= 0) {
                dX = 0;
            } else if (dX > this.viewWidth - destWidth) {
                dX = this.viewWidth - destWidth;
            }
        }
        // Expectation for "dY" to be inside block
        if (destHeight >= this.viewHeight) {
            if (dY >= 0) {
                dY = 0;
            } else if (dY < this.viewHeight - destHeight) {
                dY = this.viewHeight - destHeight;
            }
        } else {
            if (dY <= 0) {
                dY = 0;
            } else if (dY > this.viewHeight - destHeight) {
                dY = this.viewHeight - destHeight;
            }
        }
        Matrix translation = new Matrix();
        translation.setTranslate(dX, dY);
        this.setImageMatrix(translation);
        this.offsetX = dX;
        this.offsetY = dY;
    }

    /**
     * Notify the listener that the offset have been updated
     */
    private void notifyOffsetChanged() {
        Listener callback = this.listener.get();
        if (callback != null) {
            // Bottom edge of the fitted image: its height at minScale plus the centering gap above
            // it. For example, 1000 px at 0.5 in 1600 px of content gives 500 + 550 = 1050.
            int offset = (int) (this.bitmapHeight * this.minScale + (this.contentHeight - this.bitmapHeight * this.minScale) / 2);
            callback.onOffsetChanged(this.position, offset);
        }
    }

    /**
     * Define the scale and scroll gesture detectors
     *
     * @param context context used to build the detectors
     */
    private void initGestures(Context context) {
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Set the touch effect on the detector if necessary
     */
    private void updateTouchListener() {
        // Touch is intercepted only for bitmaps that had to shrink to fit; otherwise the listener
        // is removed.
        if (this.minScale < 1) {
            this.setOnTouchListener((view, motionEvent) -> {
                boolean eventReaction = scaleDetector.onTouchEvent(motionEvent);
                // isScaling is read on each event, so pan handling starts as soon as the first
                // scale event sets it.
                if (isScaling) {
                    eventReaction |= gestureDetector.onTouchEvent(motionEvent);
                }
                return eventReaction;
            });
        } else {
            this.setOnTouchListener(null);
        }
    }

    @Override
    protected void configure(Context context) {
        // The MATRIX scale type is what makes setImageMatrix take effect for fitting, zooming and
        // panning.
        this.setScaleType(ImageView.ScaleType.MATRIX);
        this.initGestures(context);
    }

    @Override
    public void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        // Must run first, because fitToScreen and notifyOffsetChanged read the minScale, sizes
        // and contentHeight it sets.
        this.computeMinScale();
        this.fitToScreen();
        this.notifyOffsetChanged();
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setListener(@Nullable Listener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Update zoom effects to fit to the screen
     */
    public final void fitToScreen() {
        // Leaves zooming mode, so panning stops until the next pinch.
        this.isScaling = false;
        this.updateTouchListener();
        this.currentScale = this.minScale;
        Matrix matrix = new Matrix();
        matrix.setScale(this.currentScale, this.currentScale);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                this.bitmap,
                0,
                0,
                this.bitmapWidth,
                this.bitmapHeight,
                matrix,
                false
        );
        this.setImageBitmap(resizedBitmap);
        // Centers horizontally in the view and vertically within contentHeight. In the earlier
        // example, dx = (1000 - 1000) / 2 = 0 and dy = (1600 - 500) / 2 = 550.
        float dx = (this.viewWidth - this.bitmapWidth * this.currentScale) / 2;
        float dy = (this.contentHeight - this.bitmapHeight * this.currentScale) / 2;
        this.offsetX = dx;
        this.offsetY = dy;
        Matrix translation = new Matrix();
        translation.setTranslate(this.offsetX, this.offsetY);
        this.setImageMatrix(translation);
        this.hasDirectImage = true;
    }

    // Detect the scale transform
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The first scale event of a gesture switches zooming mode on and notifies the
            // listener.
            if (!ZoomImageView.this.isScaling) {
                ZoomImageView.this.startZoom();
            }
            // The incremental factor multiplies the running scale, which is then clamped to
            // minZoom..maxZoom before it is applied.
            float scale = ZoomImageView.this.currentScale * detector.getScaleFactor();
            scale = Math.max(ZoomImageView.this.minZoom, Math.min(scale, ZoomImageView.this.maxZoom));
            ZoomImageView.this.zoomTo(scale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    // Detect pan move
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ZoomImageView.this.scrollBy(distanceX, distanceY);
            return true;
        }
    }
}
