package im.crisp.client.ui.chat.smiley;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.ui.util.Smiley;

/**
 * Grid cell showing one smiley.
 */
final class SmileyViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatImageView smileyImage;

    SmileyViewHolder(@NonNull View itemView) {
        super(itemView);
        smileyImage = itemView.findViewById(R.id.image_smiley);
    }

    final void bind(@NonNull Smiley smiley) {
        smileyImage.setImageResource(smiley.getDrawableResId());
        // A tap sends the smiley through the bus. ChatFragment answers
        // onSmileySelected by toggling the media selection panel.
        smileyImage.setOnClickListener(v -> CrispBus.getInstance().selectSmiley(smiley));
    }
}
