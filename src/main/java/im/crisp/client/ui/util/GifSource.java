/*
 * decode parses the header, chooses a power-of-two sample size, and decodes every frame into its
 * own bitmap through a provider that never reuses memory. It also sums the frame delays into the
 * loop duration. The resulting object then acts as a looping cursor: nextFrame moves the index
 * modulo the frame count, and getBitmap returns the bitmap at that index, reading the initial -1
 * as 0.
 */
package im.crisp.client.ui.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A decoded animated GIF: its frames, their size and the total duration. Every frame is decoded
 * up front, so advancing through it is cheap and can be done on the main thread.
 */
public final class GifSource {

    @NonNull
    private final List<Bitmap> frames;
    private final int width;
    private final int height;
    private final int duration;

    /**
     * Index of the current frame, -1 until the first {@link #nextFrame()}.
     */
    private int index = -1;

    private GifSource(@NonNull List<Bitmap> frames, int width, int height, int duration) {
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    /**
     * Decodes a GIF file. It is downsampled by a power of two as long as its frames stay at least
     * {@link GifFrame#MAX_WIDTH} x {@link GifFrame#MAX_HEIGHT}, the size the holders show.
     * This is slow: call it off the main thread.
     *
     * @param data The GIF file's bytes.
     * @return The decoded GIF, or null if the data is not a GIF with at least one frame.
     */
    @Nullable
    public static GifSource decode(@NonNull byte[] data) {
        // Parsing the header reads the image size and frame count without decoding any pixels.
        final GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0
                || header.getWidth() <= 0 || header.getHeight() <= 0) {
            return null;
        }

        int sampleSize = 1;
        // Example, with MAX_WIDTH x MAX_HEIGHT at 320x240 px: for a 640x480 GIF, 640/2=320 and
        // 480/2=240 both pass, so sampleSize becomes 2. Then 640/4=160 is below 320, so the loop
        // stops and the frames come out at 320x240.
        while (header.getWidth() / (sampleSize * 2) >= GifFrame.MAX_WIDTH
                && header.getHeight() / (sampleSize * 2) >= GifFrame.MAX_HEIGHT) {
            sampleSize *= 2;
        }

        // The provider allocates fresh bitmaps, so each frame stays valid after the decoder
        // advances.
        final StandardGifDecoder decoder = new StandardGifDecoder(new FrameBitmapProvider(),
                header, ByteBuffer.wrap(data), sampleSize);
        // ARGB_8888 keeps transparency and full colour in every frame.
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);

        final int frameCount = decoder.getFrameCount();
        final List<Bitmap> frames = new ArrayList<>(frameCount);
        int duration = 0;
        Bitmap previous = null;

        for (int i = 0; i < frameCount; i++) {
            // advance must come before getNextFrame; it moves the decoder to frame i.
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                // A damaged frame repeats the previous one; a damaged first frame fails.
                if (previous == null) {
                    decoder.clear();
                    return null;
                }
                frame = previous;
            }
            frames.add(frame);
            previous = frame;

            // Zero or negative delays count as the default: delays 0, 50 and 0 give 100+50+100 =
            // 250 ms.
            final int delay = decoder.getDelay(i);
            duration += delay > 0 ? delay : GifFrame.DEFAULT_DELAY;
        }

        // These are the sizes after downsampling, the same as the sizes of the frame bitmaps.
        final int width = decoder.getWidth();
        final int height = decoder.getHeight();
        // Releases the decoder's working state; the kept frames are separate bitmaps.
        decoder.clear();

        // Read-only, so the frame list can't be changed after decoding.
        return new GifSource(Collections.unmodifiableList(frames), width, height, duration);
    }

    /**
     * @return Width of the frames in px.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return Height of the frames in px.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return Total duration of one loop in ms, the sum of the frame delays.
     */
    public int getDuration() {
        return duration;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Moves to the next frame, back to the first one after the last.
     */
    public void nextFrame() {
        // With three frames the index goes -1, 0, 1, 2, 0, and so on.
        index = (index + 1) % frames.size();
    }

    /**
     * @return The current frame (the first one before any {@link #nextFrame()}). It must not be
     * modified.
     */
    @NonNull
    public Bitmap getBitmap() {
        // Math.max maps the initial -1 to the first frame.
        return frames.get(Math.max(index, 0));
    }

    /**
     * Gives the decoder new buffers and bitmaps. Released bitmaps are not recycled, since the
     * frames handed out by the decoder are kept.
     */
    private static final class FrameBitmapProvider implements GifDecoder.BitmapProvider {

        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        /**
         * Not recycled, because the same bitmaps are kept in the frame list.
         */
        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
