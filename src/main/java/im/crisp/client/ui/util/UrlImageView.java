package im.crisp.client.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.cache.ImageLoader;

import java.net.URL;

/**
 * This view automatically loads an image when given an URL.
 */
public class UrlImageView extends AppCompatImageView {
    /**
     * Creates a new UrlImageView.
     */
    public UrlImageView(Context context) {
        super(context);
        configure(context);
    }

    /**
     * Creates a new UrlImageView with the given attributes.
     */
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    /**
     * Creates a new UrlImageView with the given attributes and style.
     */
    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }

    /**
     * Called from every constructor while UrlImageView is still being built, so a subclass
     * override runs before that subclass's own field initializers.
     */
    protected void configure(Context context) {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Once measured, loads the image from its URL unless an image was set directly.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every measure pass, so the same URL may be handed to the loader more than once.
        // A bitmap or drawable set directly suppresses loading.
        if (null != imageUrl && !hasDirectImage) {
            ImageLoader.getInstance().loadImage(this, imageUrl);
        }
    }

    /**
     * Image URL to load.
     */
    private URL imageUrl;

    /**
     * Image URL to load.
     *
     * @param url The image URL to load.
     */
    public final void setImageURL(@NonNull URL url) {
        // A reused view shows nothing of its previous image while another one loads, or fails to.
        if (imageUrl == null || !url.toString().equals(imageUrl.toString())) {
            setImageDrawable(null);
        }
        imageUrl = url;
        // A new URL overrides any earlier direct image.
        hasDirectImage = false;
        // Forces a measure pass, and onMeasure then starts the load.
        requestLayout();
    }

    /**
     * If True, the image is a local bitmap or resource and should not be loaded from the URL.
     */
    protected boolean hasDirectImage;

    public void setBitmap(@NonNull Bitmap bitmap) {
        setImageBitmap(bitmap);
        // imageUrl is kept, so a later setImageURL turns loading back on.
        hasDirectImage = true;
    }

    public final void setDrawable(@NonNull Drawable drawable) {
        setImageDrawable(drawable);
        hasDirectImage = true;
    }
}
