/*
 * Renders one text chat bubble: the message text after smiley substitution, plus an optional link
 * preview made of a clickable title row and an image area with a play overlay. The constructor
 * looks up the bubble's views and builds a UrlImageView in code, inserting it into a placeholder
 * frame. setAlignment colours the card, text, title row and icon by whether the message is the
 * user's own. bind then shows or hides the preview parts, and both the title and the image open
 * the same preview. Each branch of bind resets the views it hides, so a reused holder keeps no
 * listener, image or text from an earlier message.
 */
package im.crisp.client.chat.identity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.model.Preview;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.ThemeUtils;
import im.crisp.client.ui.util.UrlImageView;

final class TextMessageHolder extends MessageHolder {
    // Bubble
    private final CardView card;
    private final TextView text;
    /**
     * Outer frame for the preview image and its play button, so hiding it hides both.
     */
    private final FrameLayout imagePreview;
    /**
     * Not found by id: it is created in the constructor and receives the preview image URL in
     * bind.
     */
    private final UrlImageView imageView;
    private final AppCompatImageView playButton;
    private final LinearLayout titleLayout;
    private final AppCompatImageView titleIcon;
    private final AppCompatTextView  titleText;

    TextMessageHolder(@NonNull Context context, @NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.card_message);
        text = itemView.findViewById(R.id.text_message);
        imagePreview = itemView.findViewById(R.id.image_preview_message);
        FrameLayout imageViewPlaceHolder = itemView.findViewById(R.id.background_image_preview_message_placeholder);
        // The image view is built here and added with MATCH_PARENT on both axes, so it fills the
        // whole placeholder frame.
        imageView = new UrlImageView(context);
        imageViewPlaceHolder.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playButton = itemView.findViewById(R.id.play_image_preview_message);
        titleLayout = itemView.findViewById(R.id.title_preview_message);
        titleIcon = itemView.findViewById(R.id.icon_title_preview_message);
        titleText = itemView.findViewById(R.id.text_title_preview_message);
    }

    @Override
    void setAlignment(boolean mine) {
        super.setAlignment(mine);

        // Own bubbles get a 4F elevation shadow, and the other side's bubbles lie flat at 0F.
        card.setCardElevation(mine ? 4F : 0F);

        // Colours are read again on every call, so a theme colour change takes effect the next
        // time alignment is set.
        Context context = Crisp.getContext();
        Resources resources = context.getResources();
        final ThemeUtils.ThemeColor themeColor =
                ThemeUtils.ThemeColor.getThemeColor();
        final int shade900 = themeColor.getShade900();
        final int previewBackground =
                resources.getColor(R.color.preview_background);

        // Own bubbles use a fixed resource colour, and the other side's bubble takes the regular
        // theme colour.
        card.setCardBackgroundColor(mine ?
                resources.getColor(R.color.chat_bubble_mine_background)
                : themeColor.getRegular());

        text.setTextColor(mine ?
                resources.getColor(R.color.chat_bubble_mine_foreground)
                : resources.getColor(R.color.chat_bubble_theirs_foreground));

        // The title row and its contents swap the same two colours. On an own bubble the row is
        // shade900 with previewBackground content. On the other side the row is previewBackground
        // with shade900 content, so the icon and title always contrast with their row.
        titleLayout.setBackgroundDrawable(new BorderDrawable(
                mine ? shade900 : previewBackground, BorderDrawable.LARGE_RADIUS));
        // A state list whose only state set is empty matches every state, so the icon gets one
        // fixed tint.
        ImageViewCompat.setImageTintList(titleIcon, new ColorStateList(
                new int[][] { new int[]{} },
                new int[] {mine ? previewBackground: shade900}));
        titleText.setTextColor(mine ? previewBackground: shade900);
    }

    final void setText(@NonNull String message) {
        // The view shows the result of Smiley.getSmiledString, not the raw message.
        text.setText(Smiley.getSmiledString(message));
    }

    /**
     * A null preview clears and hides every preview view. A non-null preview always shows the
     * title row, and shows the image area only when hasImage is true.
     */
    final void bind(@NonNull Context context, @Nullable Preview preview) {
        if (preview == null) {
            titleLayout.setOnClickListener(null);
            titleLayout.setVisibility(View.GONE);
            titleIcon.setImageDrawable(null);
            titleIcon.setVisibility(View.GONE);
            titleText.setText(null);
            imagePreview.setOnClickListener(null);
            imagePreview.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            playButton.setVisibility(View.GONE);

            // Resetting to 0 is needed because a reused holder may still carry the 180dp minimum
            // set by the other branch.
            text.setMinWidth(0);
        } else {
            if (preview.hasIcon()) {
                titleIcon.setImageResource(preview.getIconResId());
                titleIcon.setVisibility(View.VISIBLE);
            } else {
                titleIcon.setImageDrawable(null);
                titleIcon.setVisibility(View.GONE);
            }

            titleText.setText(preview.getTitle());
            // The listener captures this preview and context, so it is replaced on every bind, and
            // the null branch clears it.
            titleLayout.setOnClickListener(v -> preview.open(context));
            titleLayout.setVisibility(View.VISIBLE);

            if (preview.hasImage()) {
                imageView.setImageURL(preview.getImageUrl());
                // The play overlay appears over the image only when the preview reports
                // isPlayable.
                playButton.setVisibility(preview.isPlayable() ? View.VISIBLE
                        : View.GONE);
                imagePreview.setOnClickListener(v -> preview.open(context));
                imagePreview.setVisibility(View.VISIBLE);
            } else {
                imagePreview.setOnClickListener(null);
                imagePreview.setVisibility(View.GONE);
                // Dropping the drawable leaves the hidden, reused image view holding no earlier
                // image.
                imageView.setImageDrawable(null);
                playButton.setVisibility(View.GONE);
            }

            // 180dp is the minimum width for preview embed messages
            text.setMinWidth((int) DeviceInfo.dpToPx(180));
        }
    }
}
