/*
 * Shows an animated image message by decoding it through the image loader and cycling pre-cropped
 * frames on a timer. bind registers this holder with ImageLoader as the Animatable callback, and
 * onDecoded builds every frame up front and schedules a Timer that posts each frame to the main
 * thread. onStop cancels that timer. The timer field is the only state these paths share, and
 * startAnimation stops any previous timer before it creates a new one.
 */
package im.crisp.client.chat.identity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.GifFrame;
import im.crisp.client.ui.util.GifSource;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

final class AnimatedImageViewHolder extends MessageHolder implements ImageLoader.Animatable {

    public static final int horizontalMargin = (int) DeviceInfo.dpToPx(6);
    public static final int verticalMargin = (int) DeviceInfo.dpToPx(7);

    private AppCompatImageView imageView;
    private Timer timer;

    AnimatedImageViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_message);
    }

    private void startAnimation(@NonNull GifSource gifSource) {
        // Cancel any running animation first, so two tasks never take turns setting drawables on
        // the same view.
        stopTimer();

        timer = new Timer();

        float maxWidth = GifFrame.MAX_WIDTH;
        float maxHeight = GifFrame.MAX_HEIGHT;

        int width = gifSource.getWidth();
        int height = gifSource.getHeight();

        // Scale to fill the maximum size, cropping the overflow around the center.
        float scale = Math.max(maxWidth / width, maxHeight / height);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // The crop size is in source pixels. For example, a 400×100 source with a 200×100 maximum
        // gives scale = max(0.5, 1) = 1, a crop of 200×100, and x = (400 − 200) / 2 = 100, y = 0.
        // The crop is centered, so an equal amount is cut from each side.
        int croppedWidth = (int) Math.floor(maxWidth / scale);
        int croppedHeight = (int) Math.floor(maxHeight / scale);

        int x = (width - croppedWidth) / 2;
        int y = (height - croppedHeight) / 2;

        int duration = gifSource.getDuration();
        final int frameCount = gifSource.getFrameCount();

        final ArrayList<GifFrame> frames = new ArrayList<>(frameCount);

        for (int i = 0; i < frameCount; ++i) {
            // The source is advanced before each getBitmap read, so the frames are collected in
            // playback order.
            gifSource.nextFrame();
            Bitmap bitmap = Bitmap.createBitmap(gifSource.getBitmap(), x, y, croppedWidth, croppedHeight, matrix, false);
            // Every frame gets the default delay. The actual pacing comes from the timer period
            // set below.
            GifFrame drawable = new GifFrame(bitmap, GifFrame.DEFAULT_DELAY);
            frames.add(drawable);
        }

        final TimerTask timerTask = new TimerTask() {

            int frameIndex = 0;

            @Override
            public void run() {
                // The Timer calls run on its own background thread, so the drawable swap is posted
                // to the main thread. frameIndex wraps back to 0 after the last frame, which loops
                // the animation.
                Crisp.runOnMainThread(() -> {
                    imageView.setImageDrawable(frames.get(frameIndex));
                    if (++frameIndex >= frameCount) {
                        frameIndex = 0;
                    }
                });
            }

        };

        // The period is the total duration split evenly across the frames. For example, 1000 ms
        // over 10 frames gives 100 ms, and integer division truncates any remainder.
        timer.schedule(timerTask, 0, duration / frameCount);
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start builds a fresh one. purge drops the cancelled tasks from the timer's queue.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    final void bind(@NonNull Animation animation) {
        // The decoded result comes back through onDecoded, with this holder acting as the
        // callback.
        ImageLoader.getInstance().load(animation, this);
    }

    @Override
    public void onDecoded(@NonNull GifSource gifSource) {
        startAnimation(gifSource);
    }

    @Override
    public void onStop() {
        stopTimer();
    }

}
