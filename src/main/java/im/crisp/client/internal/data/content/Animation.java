/*
 * Holds one animated image, filled either by Gson through the empty constructor or locally with a
 * URL and a type. The type falls back to "image/gif" at construction and again on read. Equality
 * and hashing use the URL string only.
 */
package im.crisp.client.internal.data.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.ui.util.TextHelper;

import java.net.URL;

/**
 * An animated image (GIF): an item of the media:animation:listed results, and the content of an
 * animation message. JSON: {"url": "...", "type": "image/gif"}.
 */
public final class Animation extends MessageContent {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_TYPE = "image/gif";

    @SerializedName("url")
    @Nullable
    private String url;

    @SerializedName("type")
    @Nullable
    private String type;

    /**
     * Used by Gson.
     */
    public Animation() {
    }

    public Animation(@NonNull final String url, @Nullable final String type) {
        this.url = url;
        this.type = type != null ? type : DEFAULT_TYPE;
    }

    /**
     * @return The URL of the animated image, or {@code null} if missing or malformed.
     */
    @Nullable
    public URL getUrl() {
        return TextHelper.toUrl(url);
    }

    /**
     * @return The MIME type of the animated image.
     */
    @NonNull
    public String getType() {
        // The fallback is repeated here because Gson uses the empty constructor and can leave type
        // null when the JSON has no "type".
        return type != null ? type : DEFAULT_TYPE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Animation)) {
            return false;
        }
        final Animation other = (Animation) o;
        // The type is ignored, so two animations with the same URL but different types are equal,
        // and two with null URLs are equal as well.
        return url != null ? url.equals(other.url) : other.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
