/*
 * Holds one date separator row in a RecyclerView and sets its text to the full formatted form of
 * the bound date.
 */
package im.crisp.client.chat.identity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.ui.util.DateUtils;

import java.util.Date;

final class DateViewHolder extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateViewHolder(@NonNull View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.date);
    }

    final void bindDate(@NonNull Date date) {
        dateText.setText(DateUtils.formatFullDate(date));
    }

}
