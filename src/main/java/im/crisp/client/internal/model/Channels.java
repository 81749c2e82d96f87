/*
 * Turns the optional channel URLs that Gson fills in into ChannelModel objects for the UI. getList
 * builds a fresh list on every call, in a fixed order, and add and isPresent skip null or empty
 * URLs. getChannel reuses that list to pick the dead-session target and falls back to getWebsite.
 * Nothing is cached, so each call reflects the current field values.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.channel.ChannelModel;
import im.crisp.client.internal.model.channel.ChannelType;

import java.util.ArrayList;

/**
 * Contact channels of the website (the "channels" object of the settings payload), each
 * optional: {"helpdesk": "http://...", "email": "mailto:...", "phone": "tel:...",
 * "whatsapp": "https://..."}.
 */
public final class Channels {

    @SerializedName("helpdesk")
    @Nullable
    private String helpdesk;

    @SerializedName("email")
    @Nullable
    private String email;

    @SerializedName("phone")
    @Nullable
    private String phone;

    @SerializedName("whatsapp")
    @Nullable
    private String whatsapp;

    /**
     * Used by Gson.
     */
    public Channels() {
    }

    /**
     * @return The present channels, helpdesk first, then email, phone and WhatsApp.
     */
    @NonNull
    public ArrayList<ChannelModel> getList() {
        // Capacity 4 fits all four possible channels. The order of the calls below is the display
        // order.
        final ArrayList<ChannelModel> list = new ArrayList<>(4);
        add(list, ChannelType.HELPDESK, helpdesk);
        add(list, ChannelType.EMAIL, email);
        add(list, ChannelType.PHONE, phone);
        add(list, ChannelType.WHATSAPP, whatsapp);
        return list;
    }

    /**
     * @param external {@code true} for a channel that opens the helpdesk site with an intent
     *                 (from the helpdesk search itself), {@code false} for one that opens the
     *                 helpdesk search.
     * @return The helpdesk (website) channel, or {@code null} if the website has none.
     */
    @Nullable
    public ChannelModel getWebsite(final boolean external) {
        // A null or empty helpdesk gives null. The external flag later decides, in
        // ChannelModel.open, between the helpdesk search and an intent.
        return isPresent(helpdesk) ? new ChannelModel(ChannelType.HELPDESK, helpdesk, external) : null;
    }

    /**
     * @return The channel the dead session banner opens: the first present channel other than
     * the helpdesk, else the helpdesk site, else {@code null}.
     */
    @Nullable
    public ChannelModel getChannel() {
        // Example: with helpdesk and phone set and email empty, the list is [HELPDESK, PHONE], so
        // HELPDESK is skipped and PHONE is returned.
        for (ChannelModel channel : getList()) {
            if (channel.getType() != ChannelType.HELPDESK) {
                return channel;
            }
        }
        // Reached when no channel other than the helpdesk is present. It is built external, so
        // opening it starts an intent on the site instead of the helpdesk search.
        return getWebsite(true);
    }

    private static void add(@NonNull final ArrayList<ChannelModel> list, @NonNull final ChannelType type,
                            @Nullable final String url) {
        if (isPresent(url)) {
            list.add(new ChannelModel(type, url));
        }
    }

    private static boolean isPresent(@Nullable final String url) {
        return url != null && !url.isEmpty();
    }
}
