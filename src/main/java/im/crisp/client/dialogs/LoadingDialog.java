/*
 * Shows a title-less loading dialog from fragment_dialog_loading that the user cannot dismiss, so
 * whatever shows it must also dismiss it in code.
 */
package im.crisp.client.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

public final class LoadingDialog extends DialogFragment {

    @NonNull
    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // The title feature must be removed before the window receives its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view;
        view = inflater.inflate(R.layout.fragment_dialog_loading, container, false);
        // With cancelling off, back presses and outside taps leave the dialog open.
        setCancelable(false);
        return view;
    }

}
