/*
 * Lists contact channels as buttons in a RecyclerView. It inflates a channel row for each entry
 * and binds it with the model and the hosting activity, so that a tap can open the channel.
 */
package im.crisp.client.ui.channels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.channel.ChannelModel;

import java.util.ArrayList;

public final class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * The activity is passed to every bind so that a tap can open the channel in it.
     */
    private final Activity activity;
    /**
     * The list is held by reference. The row count follows its size at call time, but this adapter
     * never notifies the RecyclerView of changes.
     */
    private final ArrayList<ChannelModel> channels;

    public ChannelAdapter(@NonNull Activity activity, @NonNull ArrayList<ChannelModel> channels) {
        this.activity = activity;
        this.channels = channels;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);

        ((ChannelViewHolder) holder).bind(activity, channel);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

}
