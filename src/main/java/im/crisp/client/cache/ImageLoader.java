/*
 * Fetches images off the main thread and hands them back on it, keeping decoded bitmaps and raw
 * GIF bytes in byte-bounded LRU caches. Each load method first records in targets the key that its
 * view or animatable now expects. It then either serves a cache hit or queues work on the
 * three-thread pool, where the worker downloads, decodes, caches and posts the result to the main
 * thread. There the result is applied only if the target still expects that key. loadImage routes
 * results through deliverImage, while loadAvatar and load apply theirs inline. All callers share
 * the one instance from getInstance, and targets is only read or written on the main thread.
 */
package im.crisp.client.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.error.ServerException;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.model.Sender;
import im.crisp.client.ui.util.GifSource;
import im.crisp.client.ui.util.UrlImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images by URL (image messages, link previews, operator avatars, GIFs) on a small pool of
 * background threads and hands the results over on the main thread. Decoded bitmaps and GIF files
 * are kept in small in-memory caches.
 * <p>
 * Every load method must be called on the main thread. A view or animatable shows only the result
 * of the last load it was given, so recycled rows never show a previous row's image.
 */
public final class ImageLoader {

    /**
     * Plays a decoded GIF. Both methods are called on the main thread.
     */
    public interface Animatable {

        /**
         * The GIF is decoded: start cycling its frames.
         *
         * @param source The decoded GIF, for this animatable only.
         */
        void onDecoded(@NonNull GifSource source);

        /**
         * Stop any animation running, a new GIF is being loaded.
         */
        void onStop();
    }

    /**
     * Names the pool's worker threads and tags every log line.
     */
    private static final String TAG = "CrispImageLoader";

    /**
     * At most three downloads or decodes run at once; further requests wait in the fixed pool's
     * queue.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s of silence while reading the
     * body.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;
    /**
     * Larger downloads are abandoned.
     */
    private static final int MAX_DOWNLOAD_BYTES = 10 * 1024 * 1024;
    /**
     * Images are downsampled by powers of two as long as both sides keep at least this many px.
     */
    private static final int MIN_IMAGE_SIZE = 1024;
    /**
     * Byte budget is an eighth of the heap limit, capped at 16 MiB: a 256 MiB heap gives 32 MiB,
     * capped to 16 MiB, and a 64 MiB heap gives 8 MiB.
     */
    private static final int BITMAP_CACHE_BYTES =
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024);
    private static final int GIF_CACHE_BYTES = 4 * 1024 * 1024;

    @ColorInt
    private static final int USER_AVATAR_COLOR = 0xFFC9D1DB;
    @ColorInt
    private static final int OPERATOR_AVATAR_COLOR = 0xFFE4E9EF;

    /**
     * Prefixes avatar keys so that an avatar never shares a bitmap-cache entry with the plain
     * image of the same URL.
     */
    private static final String KEY_AVATAR = "avatar:";

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    @Nullable
    private static ImageLoader instance;

    /**
     * Daemon workers never keep the process from exiting, and this pool is never shut down.
     */
    @NonNull
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT, runnable -> {
        final Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Decoded images by URL, and circular avatars by size and URL.
     */
    @NonNull
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Weighs each entry by its pixel bytes, so the LRU limit is a memory budget rather
            // than an entry count.
            return bitmap.getByteCount();
        }
    };

    /**
     * GIF files by URL. Each load decodes its own {@link GifSource}, since playing one advances it.
     */
    @NonNull
    private final LruCache<String, byte[]> gifCache = new LruCache<String, byte[]>(GIF_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, byte[] data) {
            // Weighs each GIF by its file length, matching the byte budget of GIF_CACHE_BYTES.
            return data.length;
        }
    };

    /**
     * What each view or animatable waits for (its last request's key). Only touched on the main
     * thread. A result whose key is no longer the target's is dropped.
     */
    @NonNull
    private final Map<Object, String> targets = new WeakHashMap<>();

    private ImageLoader() {
    }

    /**
     * Synchronized so that two first callers cannot create two loaders, each with its own caches
     * and pool.
     */
    @NonNull
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Loads an image into the view through {@link UrlImageView#setBitmap(Bitmap)}. Asking again
     * for the URL the view already waits for does nothing, so it can be called on every measure
     * pass; a URL that failed is not retried for the same view.
     *
     * @param view The view to show the image in.
     * @param url  The image URL.
     */
    @MainThread
    public void loadImage(@NonNull UrlImageView view, @NonNull URL url) {
        // The URL's text is the key for both the cache and the target, so two URL objects with the
        // same text share one entry.
        final String key = url.toString();
        // The view already expects this URL, whether in flight, posted from the cache or failed.
        if (key.equals(targets.get(view))) {
            return;
        }
        // Recorded before any work starts, so a result that arrives later for an earlier URL no
        // longer matches and is dropped. The map holds views weakly, so a discarded view leaves no
        // entry behind.
        targets.put(view, key);

        final Bitmap cached = bitmapCache.get(key);
        if (cached != null) {
            // Posted, since this is called from onMeasure and setBitmap requests a layout.
            Crisp.runOnMainThread(() -> deliverImage(view, key, cached));
            return;
        }

        // Runs on a pool thread; it never touches targets, which are only read again inside the
        // posted main-thread task.
        executor.execute(() -> {
            Bitmap bitmap = null;
            final byte[] data = download(url);
            if (data != null) {
                // Decoded with downsampling, so that a 4096 x 3072 image comes out at 2048 x 1536.
                // Halving once more would leave only 768 px high, below MIN_IMAGE_SIZE.
                bitmap = decodeBitmap(data, MIN_IMAGE_SIZE);
                if (bitmap != null) {
                    bitmapCache.put(key, bitmap);
                } else {
                    Log.e(TAG, ServerException.DECODING_IMAGE + ": " + key);
                }
            }
            // Copied into a final local so the posted lambda can capture it; it is null after any
            // download or decode failure.
            final Bitmap result = bitmap;
            Crisp.runOnMainThread(() -> deliverImage(view, key, result));
        });
    }

    /**
     * Main-thread end of loadImage, for cache hits and finished downloads alike.
     */
    private void deliverImage(@NonNull UrlImageView view, @NonNull String key, @Nullable Bitmap bitmap) {
        // The view has asked for another URL since this request, so this result is stale.
        if (!key.equals(targets.get(view))) {
            return;
        }
        if (bitmap == null) {
            // The failed key stays the view's target, so measure passes do not retry it.
            return;
        }
        // Target is cleared only on success, so a later call with the same URL runs again and is
        // served from the cache while the bitmap is still held.
        targets.remove(view);
        view.setBitmap(bitmap);
    }

    /**
     * Shows the sender's avatar, as a circle of the given size. An operator's avatar is downloaded
     * (a plain circle shows meanwhile, and stays if there is no avatar or it fails); the user has
     * the user placeholder.
     *
     * @param view   The view to show the avatar in.
     * @param sizePx Diameter in px.
     * @param sender Whose avatar it is.
     */
    @MainThread
    public void loadAvatar(@NonNull ImageView view, int sizePx, @NonNull Sender sender) {
        // The visitor has no avatar URL, so there is no download and no cache entry.
        if (sender.isUser()) {
            loadUserAvatar(view, sizePx);
            return;
        }

        // Only an Operator carries an avatar URL; any other non-user sender gets the plain
        // operator circle.
        final URL url = sender instanceof Operator ? ((Operator) sender).getAvatar() : null;
        if (url == null) {
            // Clearing the target means a download still running for this row cannot land over the
            // placeholder.
            targets.remove(view);
            view.setImageDrawable(createPlaceholder(sizePx, OPERATOR_AVATAR_COLOR));
            return;
        }

        // Size is part of the key because the circle is scaled to it: the same URL at 48 px and at
        // 96 px gives keys "avatar:48:" and "avatar:96:", each followed by the URL.
        final String key = KEY_AVATAR + sizePx + ':' + url;
        final Bitmap cached = bitmapCache.get(key);
        if (cached != null) {
            // A cache hit supersedes any earlier request for this view, whose late result would
            // otherwise overwrite this avatar.
            targets.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // Tested after the cache lookup, since a successful download caches the circle and removes
        // the target, so rebinding later hits the cache instead.
        if (key.equals(targets.get(view))) {
            // Already on its way.
            return;
        }
        targets.put(view, key);
        // Placeholder shows until the download lands and remains if it fails.
        view.setImageDrawable(createPlaceholder(sizePx, OPERATOR_AVATAR_COLOR));

        executor.execute(() -> {
            Bitmap avatar = null;
            final byte[] data = download(url);
            if (data != null) {
                // Decoded at no less than twice the diameter, so the circle is scaled down from
                // enough pixels: a 48 px avatar asks for sides of at least 96 px, and a size of 0
                // asks for 2.
                final Bitmap bitmap = decodeBitmap(data, Math.max(sizePx, 1) * 2);
                if (bitmap != null) {
                    // Cached as the finished circle, so later hits need no cropping or scaling.
                    avatar = toCircle(bitmap, sizePx);
                    bitmapCache.put(key, avatar);
                } else {
                    Log.e(TAG, ServerException.DECODING_IMAGE + ": " + url);
                }
            }
            final Bitmap result = avatar;
            Crisp.runOnMainThread(() -> {
                // The row was rebound to another sender or size meanwhile.
                if (!key.equals(targets.get(view))) {
                    return;
                }
                // Forgotten on failure too, so binding the row again retries.
                targets.remove(view);
                if (result != null) {
                    view.setImageBitmap(result);
                }
            });
        });
    }

    /**
     * Shows the user's avatar: there is no user avatar URL, so it is a plain circle.
     *
     * @param view   The view to show the avatar in.
     * @param sizePx Diameter in px.
     */
    @MainThread
    public void loadUserAvatar(@NonNull ImageView view, int sizePx) {
        // Forgetting any awaited operator avatar keeps a late download from replacing the user
        // circle.
        targets.remove(view);
        view.setImageDrawable(createPlaceholder(sizePx, USER_AVATAR_COLOR));
    }

    /**
     * Downloads and decodes the animation's GIF, then hands it to
     * {@link Animatable#onDecoded(GifSource)}. The animatable is stopped first, unless it already
     * waits for this same GIF. Nothing is handed over if the GIF cannot be fetched or decoded.
     *
     * @param animation  The animation to play.
     * @param animatable What plays it.
     */
    @MainThread
    public void load(@NonNull Animation animation, @NonNull Animatable animatable) {
        final URL url = animation.getUrl();
        // Without a URL, the earlier request is forgotten so its result is never handed over, and
        // playback stops.
        if (url == null) {
            targets.remove(animatable);
            animatable.onStop();
            return;
        }

        final String key = url.toString();
        if (key.equals(targets.get(animatable))) {
            return;
        }
        // Stopped before the new key is recorded, so the previous GIF halts while the next one
        // downloads.
        animatable.onStop();
        targets.put(animatable, key);

        executor.execute(() -> {
            // Read on the worker thread, which is possible because LruCache synchronizes its own
            // access. Only raw bytes are cached; a fresh source is decoded for every request.
            byte[] data = gifCache.get(key);
            if (data == null) {
                data = download(url);
                if (data != null) {
                    gifCache.put(key, data);
                }
            }
            GifSource source = null;
            if (data != null) {
                try {
                    source = GifSource.decode(data);
                } catch (RuntimeException | OutOfMemoryError e) {
                    Log.e(TAG, "Could not decode " + key + ": " + e);
                }
                if (source == null) {
                    Log.e(TAG, ServerException.DECODING_IMAGE + ": " + key);
                }
            }
            final GifSource result = source;
            Crisp.runOnMainThread(() -> {
                if (!key.equals(targets.get(animatable))) {
                    return;
                }
                // Removed on failure as well, so asking for the same animation again retries it.
                targets.remove(animatable);
                if (result != null) {
                    animatable.onDecoded(result);
                }
            });
        });
    }

    /**
     * Empties the in-memory caches. Loads already under way still deliver their results.
     */
    public void clear() {
        // Drops the entries only: bitmaps already shown stay with their views, and running workers
        // may add new entries afterwards.
        bitmapCache.evictAll();
        gifCache.evictAll();
    }

    //    *********************** Helpers ***********************

    /**
     * Reads the whole resource at the URL.
     *
     * @return The bytes, or null on a network error, a non-2xx status or an oversized body.
     */
    @Nullable
    private static byte[] download(@NonNull URL url) {
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            // Bounding both phases means a stalled server cannot hold a pool thread forever.
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Other connection types, such as a file URL, have no status code and go straight to
            // reading the body.
            if (connection instanceof HttpURLConnection) {
                // Anything outside 200 to 299 is logged with its status and gives null.
                final int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status >= 300) {
                    Log.e(TAG, new ServerException(status).getLocalizedMessage() + ": " + url);
                    return null;
                }
            }

            try (InputStream stream = connection.getInputStream()) {
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                final byte[] buffer = new byte[16 * 1024];
                int read;
                // Copies the body in 16 KiB chunks until end of stream.
                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Checked after every chunk, so at most one chunk beyond the limit is held
                    // before the partial bytes are dropped.
                    if (output.size() > MAX_DOWNLOAD_BYTES) {
                        Log.e(TAG, "Image too large: " + url);
                        return null;
                    }
                }
                return output.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            // Every failure, timeouts included, ends as null, so callers only need a null test.
            Log.e(TAG, "Could not download " + url + ": " + e);
            return null;
        } finally {
            // Disconnects on every path, after try-with-resources has closed the stream.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Decodes an image, downsampled by the largest power of two that keeps both sides at least
     * minSize px.
     *
     * @return The bitmap, or null if the data is not a decodable image.
     */
    @Nullable
    private static Bitmap decodeBitmap(@NonNull byte[] data, int minSize) {
        try {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            // Doubles while both halved sides stay at least minSize. A header that cannot be read
            // leaves the sample at 1, and the full decode below then returns null.
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= minSize
                    && bounds.outHeight / (sampleSize * 2) >= minSize) {
                sampleSize *= 2;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // Full decode at the chosen power-of-two sample size.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "Could not decode image: " + e);
            return null;
        }
    }

    /**
     * Crops the bitmap's centered square, scales it to size x size and makes the pixels outside
     * the inscribed circle transparent (with a one pixel soft edge). Done on the pixels rather
     * than with a Canvas, so the result holds the image under any graphics back end.
     */
    @NonNull
    private static Bitmap toCircle(@NonNull Bitmap source, int size) {
        // Side of the largest square that fits in the bitmap.
        final int side = Math.min(source.getWidth(), source.getHeight());
        // A size of 0 or less keeps the square's own side as the diameter.
        final int diameter = size > 0 ? size : side;
        // Centered crop: a 300 x 200 source gives side 200 at offset (50, 0).
        final Bitmap square = Bitmap.createBitmap(source,
                (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        // Filtering smooths the result when the square is scaled.
        final Bitmap scaled = Bitmap.createScaledBitmap(square, diameter, diameter, true);

        final int[] pixels = new int[diameter * diameter];
        scaled.getPixels(pixels, 0, diameter, 0, 0, diameter, diameter);

        // Coverage is measured from each pixel's centre, hence the 0.5 offsets below.
        final float radius = diameter / 2f;
        for (int y = 0; y < diameter; y++) {
            for (int x = 0; x < diameter; x++) {
                final float dx = x + 0.5f - radius;
                final float dy = y + 0.5f - radius;
                // Coverage is 1 or more for pixels at least half a pixel inside the edge and 0 or
                // less beyond half a pixel outside. With diameter 4, corner pixel (0, 0) lies
                // about 2.12 from the centre, giving 2 - 2.12 + 0.5, about 0.38.
                final float coverage = radius - (float) Math.sqrt(dx * dx + dy * dy) + 0.5f;
                // Fully inside: the pixel is kept untouched.
                if (coverage >= 1f) {
                    continue;
                }
                final int index = y * diameter + x;
                // Scales the existing alpha, so transparent source pixels stay transparent; the
                // corner pixel above turns alpha 255 into about 97.
                final int alpha = coverage <= 0f ? 0 : Math.round(Color.alpha(pixels[index]) * coverage);
                // Rebuilds the ARGB int with the new alpha in the top byte and the colour channels
                // unchanged.
                pixels[index] = (alpha << 24) | (pixels[index] & 0x00FFFFFF);
            }
        }

        // A new ARGB_8888 bitmap guarantees an alpha channel whatever the source's config.
        final Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, diameter, 0, 0, diameter, diameter);
        return output;
    }

    /**
     * A plain circle of the given colour and diameter.
     */
    @NonNull
    private static Drawable createPlaceholder(int sizePx, @ColorInt int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        // Gives the drawable an intrinsic size, so an ImageView with wrap_content measures the
        // placeholder at sizePx.
        drawable.setSize(sizePx, sizePx);
        return drawable;
    }
}
