/*
 * Feeds a list of Animation items into a RecyclerView, inflating row_gif for each row and letting
 * a GifViewHolder bind the item at that position. setItems replaces the whole list and triggers a
 * full rebind.
 */
package im.crisp.client.ui.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.content.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView.Adapter to fill a {@link RecyclerView} with GIF images
 */
public class GifAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so no rows show until setItems is called.
     */
    private List<Animation> items = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_gif, parent, false);
        return new GifViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((GifViewHolder) holder).bind(this.items.get(position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public final void setItems(List<Animation> items) {
        this.items = items;
        // Refreshes every row, because no diff between the old and new lists is computed.
        this.notifyDataSetChanged();
    }
}
