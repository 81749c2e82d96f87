/*
 * Pairs a ChannelType with its URL and maps each type to an icon and an open action. Fields are
 * final. The two-argument constructor sets external to false, and external is the only thing that
 * sends a HELPDESK channel to DeviceInfo.openUrl instead of CrispBus. getUrl parses the stored
 * string on each call.
 */
package im.crisp.client.internal.model.channel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.ui.util.DeviceInfo;

/**
 * A contact channel of the website: its type and URL (kept as a String).
 * <br>
 * Opening a channel starts an ACTION_VIEW intent on its URL, except the helpdesk channel, which
 * opens the helpdesk search through {@link CrispBus#openHelpdeskSearch()} unless it was built to open
 * externally (see {@code Channels.getWebsite(boolean)}).
 */
public final class ChannelModel {

    @NonNull
    private final ChannelType type;

    @Nullable
    private final String url;

    private final boolean external;

    public ChannelModel(@NonNull final ChannelType type, @Nullable final String url) {
        this(type, url, false);
    }

    /**
     * @param external {@code true} to open the URL with an intent even for the helpdesk channel.
     */
    public ChannelModel(@NonNull final ChannelType type, @Nullable final String url, final boolean external) {
        this.type = type;
        this.url = url;
        this.external = external;
    }

    @NonNull
    public ChannelType getType() {
        return type;
    }

    /**
     * @return The icon of the channel button.
     */
    @DrawableRes
    public int getIcon() {
        switch (type) {
            case HELPDESK:
                return R.drawable.ic_channel_helpdesk;
            case EMAIL:
                return R.drawable.ic_channel_email;
            case PHONE:
                return R.drawable.ic_channel_phone;
            case WHATSAPP:
                return R.drawable.ic_channel_whatsapp;
            default:
                // Every ChannelType constant has a case above, so none of them reaches this
                // branch.
                return 0;
        }
    }

    /**
     * @return The channel URL, or {@code null} if missing.
     */
    @Nullable
    public Uri getUrl() {
        // An empty string counts as missing, like null, matching Channels.isPresent.
        return url != null && !url.isEmpty() ? Uri.parse(url) : null;
    }

    /**
     * Opens the channel: the helpdesk search for the (non external) helpdesk channel, otherwise
     * an ACTION_VIEW intent on the URL.
     *
     * @param context The context to start the activity from.
     */
    public void open(@NonNull final Context context) {
        // Example: getWebsite(true) builds a HELPDESK channel with external true, so it skips this
        // branch and opens its URL. A HELPDESK channel from getList is not external and opens the
        // search.
        if (type == ChannelType.HELPDESK && !external) {
            CrispBus.getInstance().openHelpdeskSearch();
            return;
        }
        DeviceInfo.openUrl(context, url);
    }
}
