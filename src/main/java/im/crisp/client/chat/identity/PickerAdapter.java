/*
 * Lists a picker's options as checkbox rows in one of two modes. In PICKER_MESSAGE mode the
 * adapter reads options from the picker message and listens to its own holders. On a choice it
 * marks the option, locks all rows and sends the updated picker to CrispBus under the message id.
 * In IDENTITY_MESSAGE mode it shows a caller-supplied option list, forwards choices to the
 * caller's listener and keeps every row selectable. refreshIdentity rebinds only in this mode.
 */
package im.crisp.client.chat.identity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.internal.data.content.IdentityPickMessage;

import java.util.Collections;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter implements PickerOptionHolder.OptionListener {

    enum Mode {
        PICKER_MESSAGE,
        IDENTITY_MESSAGE
    }

    /**
     * Receives choices from every holder this adapter creates; in PICKER_MESSAGE mode it is the
     * adapter itself.
     */
    private final PickerOptionHolder.OptionListener listener;
    private IdentityPickMessage picker;
    private final List<IdentityPickMessage.IdentityOption> options;
    /**
     * True once any option is selected; passed to each holder to switch it to the locked,
     * read-only look.
     */
    private boolean hasSelection;
    private final long messageId;
    private final Mode mode;

    public PickerAdapter(IdentityPickMessage picker, long messageId) {
        this.mode = Mode.PICKER_MESSAGE;
        this.listener = this;
        this.messageId = messageId;
        this.picker = picker;

        // A picker that already carries a selected option is shown locked from the start.
        for (IdentityPickMessage.IdentityOption option : picker.getOptions()) {
            if (option.isSelected()) {
                hasSelection = true;
                break;
            }
        }
        this.options = Collections.emptyList();
    }

    public PickerAdapter(List<IdentityPickMessage.IdentityOption> options, PickerOptionHolder.OptionListener listener) {
        this.mode = Mode.IDENTITY_MESSAGE;
        this.listener = listener;
        this.options = options;
        // No message is updated in this mode, so messageId and picker stay unset.
        this.messageId = -1;
        this.picker = null;
        this.hasSelection = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_content_picker, parent, false);
        return new PickerOptionHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case PICKER_MESSAGE:
                ((PickerOptionHolder) holder).bind(picker.getOptions().get(position), hasSelection);
                break;
            case IDENTITY_MESSAGE:
                ((PickerOptionHolder) holder).bind(options.get(position), hasSelection);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case PICKER_MESSAGE:
                return picker.getOptions().size();
            case IDENTITY_MESSAGE:
                return options.size();
        }
        return 0;
    }

    @Override
    public void onOptionSelected(IdentityPickMessage.IdentityOption option) {
        // Marks the option in the picker, then rebinds all rows into the locked state before the
        // updated picker is published.
        this.picker.selectOption(option);
        this.hasSelection = true;
        notifyDataSetChanged();
        CrispBus.getInstance().updateMessage(this.messageId, this.picker);
    }

    public final void refreshIdentity() {
        if (this.mode == Mode.IDENTITY_MESSAGE) {
            notifyDataSetChanged();
        }
    }
}
