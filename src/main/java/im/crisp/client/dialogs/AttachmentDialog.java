/*
 * Shows a bottom sheet with a photo button and a file button and reports the choice to the target
 * fragment through its onActivityResult. The call carries the target request code, one of the
 * RESULT_ constants as result code and no data Intent. A button click sends its result and then
 * dismisses the sheet. A back press or a tap outside goes through onCancel and sends
 * RESULT_CANCEL. Without a target fragment, nothing is reported.
 */
package im.crisp.client.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

public class AttachmentDialog extends BottomSheetDialogFragment {

    /**
     * The three codes are distinct, so the target can tell cancel (0), photo (-1) and file (-2)
     * apart by result code alone.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_PHOTO = -1;
    public static final int RESULT_FILE = -2;

    @NonNull
    public static AttachmentDialog newInstance() {
        return new AttachmentDialog();
    }

    /**
     * The target fragment and request code come from whoever showed the sheet; the data argument
     * is always null.
     */
    private void sendResult(final int resultCode) {
        final Fragment target;
        if ((target = getTargetFragment()) != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.fragment_dialog_attachment, container, false);
        view.findViewById(R.id.button_attachment_photo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        sendResult(RESULT_PHOTO);
                        // dismiss does not pass through onCancel, so a button click reports only
                        // its own result and never RESULT_CANCEL as well.
                        dismiss();
                    }
                }
        );
        view.findViewById(R.id.button_attachment_file).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        sendResult(RESULT_FILE);
                        dismiss();
                    }
                }
        );
        return view;
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(RESULT_CANCEL);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
