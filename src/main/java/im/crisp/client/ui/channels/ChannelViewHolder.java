/*
 * Renders one channel as a round icon button with theme colors, a fixed size and direction-aware
 * margins. bind sets the icon, lays out the button and builds tint lists so that the pressed state
 * inverts the colors, with helpdesk channels using the opposite scheme from the others. A tap
 * opens the channel in the given activity.
 */
package im.crisp.client.ui.channels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.model.channel.ChannelModel;
import im.crisp.client.internal.model.channel.ChannelType;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.ThemeUtils.ThemeColor;

final class ChannelViewHolder extends RecyclerView.ViewHolder {

    /**
     * These sizes are in dp and are converted to pixels when the layout is applied.
     */
    private static final int channelIconSize = 30; // dp.
    private static final int edgeMargin = 6; // dp.
    private static final int innerMargin = 4; // dp.

    private final AppCompatImageButton icon;

    ChannelViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.image_channel);
    }

    private void applyLayout(boolean hasMargin) {
        int buttonSize = (int) DeviceInfo.dpToPx(channelIconSize);
        int sideMargin = (int) DeviceInfo.dpToPx(edgeMargin);
        // Only helpdesk entries get the 4 dp inner gap on their end side; all other entries get 0.
        int centerMargin = (int) DeviceInfo.dpToPx(hasMargin ? innerMargin : 0);

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(buttonSize, buttonSize);

        // The margins are mirrored for right-to-left layouts, so the 6 dp edge margin stays on the
        // start side in both directions.
        if (DeviceInfo.isRightToLeft()) {
            layoutParams.setMargins(centerMargin, 0, sideMargin, 0);
        } else {
            layoutParams.setMargins(sideMargin, 0, centerMargin, 0);
        }

        icon.setLayoutParams(layoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    final void bind(final @NonNull Activity activity, final @NonNull ChannelModel channel) {
        int iconRes = channel.getIcon();
        // A zero resource id leaves whatever image the button already shows.
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }

        applyLayout(channel.getType() == ChannelType.HELPDESK);

        Context ctx = Crisp.getContext();
        // Without a context no coloring is applied, and only the icon, layout and click listener
        // are set.
        if (ctx != null) {
            int bgColor = ctx.getResources().getColor(R.color.white_regular);
            int fgColor = ThemeColor.getThemeColor().getShade600();
            // ColorStateList uses the first entry that matches, so the pressed state must come
            // before the empty set, which matches every state.
            int[][] stateList = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{},
            };
            int[] fgColorList;
            int[] bgColorList;

            // The rounded background is drawn in white, and the background tint list below then
            // recolors it for each state.
            icon.setBackgroundDrawable(new BorderDrawable(bgColor, channelIconSize));

            // A helpdesk icon shows the theme color on white and inverts to white on the theme
            // color when pressed. Any other channel starts as white on the theme color and inverts
            // to the theme color on white when pressed.
            if (channel.getType() == ChannelType.HELPDESK) {
                fgColorList = new int[]{fgColor, bgColor};
                bgColorList = new int[]{bgColor, fgColor};
            } else {
                fgColorList = new int[]{bgColor, fgColor};
                bgColorList = new int[]{fgColor, bgColor};
            }

            ColorStateList fgStateList = new ColorStateList(stateList, fgColorList);
            ImageViewCompat.setImageTintList(icon, fgStateList);
            ColorStateList bgStateList = new ColorStateList(stateList, bgColorList);
            ViewCompat.setBackgroundTintList(icon, bgStateList);
        }

        // The listener captures this bind's channel and activity, so a recycled holder opens only
        // its latest channel.
        icon.setOnClickListener(view -> channel.open(activity));
    }

}
