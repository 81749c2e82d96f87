/*
 * Shows one animation per row. bind asks the shared ImageLoader to load the Animation with this
 * holder as callback, and a tap on the image sends that animation through CrispBus. onDecoded
 * crops and scales every frame up front, then a Timer cycles them on the main thread; onStop or
 * the next decode cancels that timer.
 */
package im.crisp.client.ui.gif;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.ui.util.GifFrame;
import im.crisp.client.ui.util.GifSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

final class GifViewHolder extends RecyclerView.ViewHolder implements ImageLoader.Animatable {

    private final AppCompatImageView imageView;
    private Timer timer;

    /**
     * @param itemView row view
     */
    GifViewHolder(@NonNull View itemView) {
        super(itemView);
        this.imageView = itemView.findViewById(R.id.image_gif);
    }

    /**
     * Creates and runs the animation
     *
     * @param source media source
     */
    private void startAnimation(@NonNull GifSource source) {
        // Cancelling the previous timer first keeps a recycled holder from running two animations
        // at once.
        this.stopAnimation();
        this.timer = new Timer();
        float frameWidth = GifFrame.MAX_WIDTH;
        float frameHeight = GifFrame.MAX_HEIGHT;
        int gifWidth = source.getWidth();
        int gifHeight = source.getHeight();
        // Cover scaling: a 200x100 source in a 100x100 frame gives max(0.5, 1) = 1, so a 100x100
        // crop starts at x = 50, y = 0, and the overflow on the long side is cut evenly.
        float scale = Math.max(frameWidth / gifWidth, frameHeight / gifHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        int cropWidth = (int) Math.floor(frameWidth / scale);
        int cropHeight = (int) Math.floor(frameHeight / scale);
        int x = (gifWidth - cropWidth) / 2;
        int y = (gifHeight - cropHeight) / 2;
        int duration = source.getDuration();
        int frameCount = source.getFrameCount();
        List<GifFrame> frames = new ArrayList<>(frameCount);
        for (int index = 0; index < frameCount; index++) {
            source.nextFrame();
            Bitmap bitmap = Bitmap.createBitmap(source.getBitmap(), x, y, cropWidth, cropHeight, matrix, false);
            frames.add(new GifFrame(bitmap, GifFrame.DEFAULT_DELAY));
        }
        TimerTask task = new TimerTask() {

            int index = 0;

            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the frame swap and the index
                // update are posted to the main thread.
                Crisp.runOnMainThread(() -> {
                    GifViewHolder.this.imageView.setImageDrawable(frames.get(this.index));
                    this.index++;
                    if (this.index >= frameCount) {
                        this.index = 0;
                    }
                });
            }
        };
        // The period is the total duration split evenly across frames, e.g. 1000 ms over 10 frames
        // gives a frame every 100 ms.
        this.timer.schedule(task, 0, duration / frameCount);
    }

    /**
     * Stops currently running animation
     */
    private void stopAnimation() {
        if (this.timer != null) {
            this.timer.cancel();
            // purge removes the cancelled tasks, and nulling the field makes a second stop do
            // nothing.
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Sets the image and the action listener
     *
     * @param animation Animation object
     */
    final void bind(@NonNull Animation animation) {
        ImageLoader.getInstance().load(animation, this);
        // The listener is set again on each bind, so a recycled row sends the animation it was
        // last bound to.
        this.imageView.setOnClickListener(v -> CrispBus.getInstance().sendAnimation(animation));
    }

    @Override
    public void onDecoded(@NonNull GifSource source) {
        this.startAnimation(source);
    }

    @Override
    public void onStop() {
        this.stopAnimation();
    }
}
