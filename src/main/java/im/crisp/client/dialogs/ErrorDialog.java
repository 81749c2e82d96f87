/*
 * Shows an alert with a confirm button and a cancel button and reports the user's choice to the
 * ErrorDialogListener given to newInstance. The confirm button calls onConfirm, while the cancel
 * button, a back press or an outside tap call onCancel. Each button notifies the listener before
 * dismissing the dialog.
 */
package im.crisp.client.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

public final class ErrorDialog extends DialogFragment {

    /**
     * Held in a field rather than in the arguments Bundle, so it is not carried over when the
     * framework recreates the fragment.
     */
    private final ErrorDialogListener listener;

    private ErrorDialog(@NonNull final ErrorDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the framework when it restores the dialog after its activity was recreated. That
     * copy has no listener: the recreated ChatFragment replaces it with its own dialogs.
     */
    public ErrorDialog() {
        this.listener = null;
    }

    /**
     * The only way to attach a listener to the dialog.
     */
    @NonNull
    public static ErrorDialog newInstance(@NonNull final ErrorDialogListener listener) {
        return new ErrorDialog(listener);
    }

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_dialog_error)
                .setMessage(R.string.message_dialog_error)
                .setPositiveButton(
                        R.string.positive_dialog_error,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Notifying before dismiss lets the listener act while the dialog
                                // is still attached.
                                listener.onConfirm();
                                dismiss();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.negative_dialog_error,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                listener.onCancel();
                                dismiss();
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                listener.onCancel();
                                dismiss();
                            }
                        }
                )
                .create();
    }

    /**
     * The fragment takes over the dialog's cancel listener, so a back press or a tap outside is
     * reported here.
     */
    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }

    /**
     * onConfirm is used only by the positive button; onCancel covers the negative button as well
     * as a back press or an outside tap.
     */
    public interface ErrorDialogListener {

        void onConfirm();

        void onCancel();

    }

}
