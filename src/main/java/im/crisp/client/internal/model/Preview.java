/*
 * Holds one link preview as Gson or the constructor fills it, and turns its strings into what the
 * preview row needs: a display title, a parsed image URL and an intent target. Nothing is checked
 * on entry. getTitle, getImageUrl and hasImage cope with missing values when read.
 */
package im.crisp.client.internal.model;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.TextHelper;

import java.io.Serializable;
import java.net.URL;

/**
 * Link preview of a text message. JSON: {"url": "...", "title": "...", "image": "optional image
 * url", "playable": false}.
 */
public final class Preview implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("url")
    @Nullable
    private String url;

    @SerializedName("title")
    @Nullable
    private String title;

    @SerializedName("image")
    @Nullable
    private String image;

    @SerializedName("playable")
    private boolean playable;

    /**
     * Used by Gson.
     */
    public Preview() {
    }

    public Preview(@NonNull final String url, @Nullable final String title, @Nullable final String image,
                   final boolean playable) {
        this.url = url;
        this.title = title;
        this.image = image;
        this.playable = playable;
    }

    /**
     * @return Whether the title row shows an icon (the link icon, always).
     */
    public boolean hasIcon() {
        return true;
    }

    @DrawableRes
    public int getIconResId() {
        return R.drawable.ic_preview_link;
    }

    /**
     * @return The title, or the URL when there is no title.
     */
    @NonNull
    public String getTitle() {
        // An empty title counts as missing. If url is also null, the title is an empty string, so
        // this method never returns null.
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return url != null ? url : "";
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public boolean hasImage() {
        // True only when TextHelper.toUrl yields a URL. An image string it cannot turn into a URL
        // counts as no image, and the string is parsed again on every call.
        return getImageUrl() != null;
    }

    @Nullable
    public URL getImageUrl() {
        return TextHelper.toUrl(image);
    }

    public boolean isPlayable() {
        return playable;
    }

    /**
     * Opens the previewed link with an ACTION_VIEW intent.
     *
     * @param context The context to start the activity from.
     */
    public void open(@NonNull final Context context) {
        // The raw url string is passed on. It is null when Gson found no "url" key.
        DeviceInfo.openUrl(context, url);
    }
}
