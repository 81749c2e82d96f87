/*
 * Feeds a RecyclerView from a list of smileys. It inflates row_smiley for each row and hands the
 * item at each position to a SmileyViewHolder to bind. The list is kept as given rather than
 * copied, so getItemCount follows its current size.
 */
package im.crisp.client.ui.chat.smiley;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.ui.util.Smiley;

import java.util.List;

public class SmileyAdapter extends RecyclerView.Adapter {

    private final List<Smiley> items;

    public SmileyAdapter(List<Smiley> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_smiley, parent, false);
        return new SmileyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so each one is a SmileyViewHolder.
        final SmileyViewHolder smileyHolder = (SmileyViewHolder) holder;
        final Smiley item = items.get(position);
        smileyHolder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
