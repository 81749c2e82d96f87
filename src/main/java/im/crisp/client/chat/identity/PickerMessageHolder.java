/*
 * View holder for a picker message: a theme-colored card with the prompt text and a nested list of
 * options. Each bind gives the nested RecyclerView a fresh PickerAdapter in PICKER_MESSAGE mode
 * for that message, so a recycled holder drops the options it showed before.
 */
package im.crisp.client.chat.identity;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.ThemeUtils;

final class PickerMessageHolder extends MessageHolder {

    private final CardView cardView;
    private final TextView textView;
    private final RecyclerView pickerRecycler;
    /**
     * 8dp converted to pixels once, shared by all holders.
     */
    private static final int itemSpacing = (int) DeviceInfo.dpToPx(8);
    private PickerAdapter pickerAdapter;

    PickerMessageHolder(@NonNull View itemView) {
        super(itemView);
        this.cardView = itemView.findViewById(R.id.card_message);
        this.textView = itemView.findViewById(R.id.text_message);
        this.pickerRecycler = itemView.findViewById(R.id.picker_message);
        // Added once here rather than in bind, because RecyclerView sums the offsets of every
        // decoration it holds.
        this.pickerRecycler.addItemDecoration(new SpacingDecoration(itemSpacing));
    }

    private void applyThemeColor() {
        this.cardView.setCardBackgroundColor(ThemeUtils.ThemeColor.getThemeColor().getRegular());
    }

    final void bind(@NonNull IdentityPickMessage picker, long messageId) {
        this.applyThemeColor();
        this.textView.setText(Smiley.getSmiledString(picker.getText()));
        this.pickerAdapter = new PickerAdapter(picker, messageId);
        this.pickerRecycler.setAdapter(pickerAdapter);
    }

    private final static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            outRect.bottom = 0;
            // Only rows after the first get top spacing, so options sit 8dp apart with no gap
            // above the first one.
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = this.spacing;
            } else {
                outRect.top = 0;
            }
        }
    }
}
