/*
 * Renders a file message as a card that shows the message text and a download label, styled by who
 * sent it. setAlignment adds sender-specific elevation and colors on top of the base alignment.
 * bind sets the text and wires the label to start the download with the given context.
 */
package im.crisp.client.chat.identity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.ThemeUtils.ThemeColor;

final class FileMessageViewHolder extends MessageHolder {

    private final CardView card;
    private final AppCompatTextView textView;
    private final AppCompatTextView downloadLabel;

    FileMessageViewHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.card_message);

        textView = itemView.findViewById(R.id.text_message);

        downloadLabel = itemView.findViewById(R.id.download_message);
    }

    @Override
    void setAlignment(final boolean fromUser) {
        super.setAlignment(fromUser);

        Resources resources = Crisp.getContext().getResources();

        // Messages from the user are raised by 4, and all other messages sit flat.
        card.setCardElevation(fromUser ? 4.0F : 0.0F);
        ThemeColor theme = ThemeColor.getThemeColor();

        int darkBackground = theme.getShade900();
        int lightBackground = resources.getColor(R.color.preview_background);

        // User bubbles take a fixed color resource, while other bubbles take the theme's regular
        // color.
        card.setCardBackgroundColor(
                fromUser ?
                        resources.getColor(R.color.chat_bubble_mine_background) :
                        theme.getRegular()
        );

        textView.setTextColor(
                fromUser ?
                        resources.getColor(R.color.chat_bubble_mine_foreground) :
                        resources.getColor(R.color.chat_bubble_theirs_foreground)
        );
        // The dark and light colors swap roles between the label's background and its text. A user
        // message gets a dark label with light text, and any other message gets the reverse.
        downloadLabel.setBackgroundDrawable(new BorderDrawable(fromUser ? darkBackground : lightBackground, BorderDrawable.DEFAULT_RADIUS));
        downloadLabel.setTextColor(fromUser ? lightBackground : darkBackground);
    }

    final void bind(@NonNull Context ctx, @NonNull ChatEvent chatEvent) {
        textView.setText(chatEvent.getText());

        // The listener is replaced on each bind, so a recycled holder downloads only the event it
        // was last bound to.
        downloadLabel.setOnClickListener(
                view -> chatEvent.download(ctx)
        );
    }

}
