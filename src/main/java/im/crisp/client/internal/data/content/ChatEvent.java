/*
 * Describes a file sent in a conversation; Gson fills the fields from JSON, or the three-argument
 * constructor sets them. The getters derive what the row shows: getText picks a label and isImage
 * decides whether the file is drawn as an image. download hands the raw URL string to
 * DeviceInfo.openUrl. The class implements UserIdentity, so the same object can serve as that
 * payload.
 */
package im.crisp.client.internal.data.content;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.TextHelper;

import java.net.URL;

/**
 * Content of a file message: a downloadable file, or an image when its MIME type is an image
 * type. JSON: {"name": "report.pdf", "url": "http://...", "type": "application/pdf"}.
 */
public final class ChatEvent extends MessageContent implements UserIdentity {

    private static final long serialVersionUID = 1L;

    private static final String IMAGE_TYPE_PREFIX = "image/";

    @SerializedName("name")
    @Nullable
    private String name;

    @SerializedName("url")
    @Nullable
    private String url;

    @SerializedName("type")
    @Nullable
    private String type;

    /**
     * Used by Gson.
     */
    public ChatEvent() {
    }

    public ChatEvent(@Nullable final String name, @NonNull final String url, @Nullable final String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    /**
     * @return The label of the file row: the file name, or the last segment of its URL.
     */
    @NonNull
    public String getText() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (url != null) {
            final String last = Uri.parse(url).getLastPathSegment();
            if (last != null) {
                return last;
            }
            return url;
        }
        return "";
    }

    /**
     * @return The file URL, or {@code null} if missing or malformed.
     */
    @Nullable
    public URL getUrl() {
        return TextHelper.toUrl(url);
    }

    /**
     * @return The MIME type of the file, if known.
     */
    @Nullable
    public String getType() {
        return type;
    }

    /**
     * @return {@code true} when the MIME type is an image type.
     */
    public boolean isImage() {
        // The type is lowercased before the prefix test, so "IMAGE/PNG" counts as an image; a null
        // type never does.
        return type != null && type.toLowerCase().startsWith(IMAGE_TYPE_PREFIX);
    }

    /**
     * Opens the file URL with an ACTION_VIEW intent, which lets the browser or a viewer open or
     * download it.
     *
     * @param context The context to start the activity from.
     */
    public void download(@NonNull final Context context) {
        DeviceInfo.openUrl(context, url);
    }
}
