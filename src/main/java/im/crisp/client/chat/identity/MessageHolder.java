/*
 * Base row for chat messages. The constructor looks up the content area, the avatar and a status
 * area that holds the error and read indicators, and it underlines the retry label. setAlignment
 * lays out a row as sent or received, loadAvatar loads the picture that fits the sender, and the
 * two status methods turn the indicators on and off.
 */
package im.crisp.client.chat.identity;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.internal.model.Sender;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.TextHelper;

class MessageHolder extends RecyclerView.ViewHolder {
    protected final AppCompatImageView avatarView;
    private final LinearLayout contentContainer;
    private final FrameLayout statusContainer;
    private final LinearLayout errorContainer;
    private final LinearLayout readContainer;

    MessageHolder(@NonNull View itemView) {
        super(itemView);
        contentContainer = itemView.findViewById(R.id.message_content);
        avatarView = itemView.findViewById(R.id.image_message_avatar);
        statusContainer = itemView.findViewById(R.id.message_status);
        errorContainer = itemView.findViewById(R.id.message_status_error);
        AppCompatTextView errorRetryTextView = itemView.findViewById(R.id.message_status_error_retry);
        // The label is read from the layout text and rewritten as underlined once per holder, not
        // on each bind.
        String errorRetryLabel = errorRetryTextView.getText().toString();
        errorRetryTextView.setText(TextHelper.underline(errorRetryLabel));
        readContainer = itemView.findViewById(R.id.message_status_read);
    }

    void setAlignment(boolean reversed) {
        int gravity;
        if (reversed) {
            gravity = Gravity.END;
        } else {
            gravity = Gravity.START;
        }
        contentContainer.setGravity(gravity | Gravity.BOTTOM);
        // INVISIBLE rather than GONE keeps the avatar's space in the layout while hiding it on
        // reversed rows.
        avatarView.setVisibility(reversed ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Both branches request a 32dp avatar in pixels. A user sender gets the local user avatar, and
     * any other sender's avatar is loaded from the Sender itself.
     */
    final void loadAvatar(Sender sender) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (sender.isUser()) {
            imageLoader.loadUserAvatar(avatarView, (int) DeviceInfo.dpToPx(32));
        } else {
            imageLoader.loadAvatar(avatarView, (int) DeviceInfo.dpToPx(32), sender);
        }
    }

    /**
     * Passes read as false, so this path can show only the error indicator or hide the whole
     * status area.
     */
    final void showStatus(boolean failed, boolean sending) {
        showStatusDetails(false, failed, sending);
    }

    /**
     * Precedence rules: read wins over failed, and failed shows only when the message is not
     * sending. In every other case the whole status area is hidden, including any child left
     * visible earlier.
     */
    final void showStatusDetails(boolean read, boolean failed, boolean sending) {
        if (read) {
            readContainer.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        } else if (failed && !sending) {
            errorContainer.setVisibility(View.VISIBLE);
            readContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }
}
