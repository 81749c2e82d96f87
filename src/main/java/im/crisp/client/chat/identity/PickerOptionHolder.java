/*
 * Binds one picker option to a checkbox that is the holder's whole item view, in one of two looks.
 * Before any selection it is a centered, bordered, clickable checkbox that reports a check to its
 * OptionListener. After a selection it is disabled and shows whether this option was the chosen
 * one. The listener comes from the adapter that creates the holder.
 */
package im.crisp.client.chat.identity;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;

public class PickerOptionHolder extends RecyclerView.ViewHolder {

    private final OptionListener listener;
    private final AppCompatCheckBox checkBox;
    private static final int verticalPadding = (int) DeviceInfo.dpToPx(8);
    private static final int horizontalPadding = (int) DeviceInfo.dpToPx(16);
    private static final int smallPadding = (int) DeviceInfo.dpToPx(8);
    private static final int largePadding = (int) DeviceInfo.dpToPx(16);

    PickerOptionHolder(@NonNull View view, OptionListener listener) {
        super(view);
        // The item layout's root must be an AppCompatCheckBox, or this cast fails.
        this.checkBox = (AppCompatCheckBox) view;
        this.listener = listener;
    }

    public final void bind(@NonNull IdentityPickMessage.IdentityOption option, boolean hasSelection) {
        this.checkBox.setText(Smiley.getSmiledString(option.getLabel()));
        Resources res = Crisp.getContext().getResources();
        int normalColor = res.getColor(R.color.chat_messages_picker_theirs_button_normal_background);
        int disabledColor = res.getColor(R.color.chat_messages_picker_theirs_button_disabled_background);

        if (!hasSelection) {
            // Nothing picked yet: selectable option
            this.checkBox.setBackgroundDrawable(new BorderDrawable(normalColor, DeviceInfo.dpToPx(2)));
            this.checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
            this.checkBox.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // Only a check is reported; an uncheck reaches the listener but is ignored.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    this.listener.onOptionSelected(option);
                }
            });
            // The listener is set before the reset, so unchecking a recycled checked box calls the
            // new listener with false, which it ignores.
            this.checkBox.setChecked(false);
            this.checkBox.setEnabled(true);
        } else {
            // Disabled checkbox
            this.checkBox.setEnabled(false);
            // Cleared before setChecked, so restoring the stored state does not report a new
            // selection.
            this.checkBox.setOnCheckedChangeListener(null);
            boolean isChecked = option.isSelected();
            this.checkBox.setChecked(isChecked);
            // The chosen option keeps the normal border color; all others use the disabled color.
            this.checkBox.setBackgroundDrawable(new BorderDrawable(isChecked ? normalColor: disabledColor, DeviceInfo.dpToPx(2)));
            this.checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Extra padding goes on the end side: 8dp left and 16dp right for left-to-right,
            // mirrored for right-to-left.
            this.checkBox.setPadding((DeviceInfo.isRightToLeft() ? largePadding : smallPadding), verticalPadding,
                                     (DeviceInfo.isRightToLeft() ? smallPadding : largePadding), verticalPadding);
        }
    }

    /**
     * Callback invoked when the user checks an option.
     */
    public interface OptionListener {
        void onOptionSelected(IdentityPickMessage.IdentityOption option);
    }
}
