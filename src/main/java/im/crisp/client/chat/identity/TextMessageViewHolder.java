/*
 * Shows a message bubble with a reply field and keeps the model in step with what the user types.
 * bind stores the model and id, fills in the text, hint and field, then applyTheme and
 * bindListeners set up the view for either the active or the read-only state. While the field is
 * edited, a text watcher writes each change back as a draft through CrispBus. Submitting, through
 * the keyboard's done action or the send button, stores the value, rebinds so the view turns
 * read-only, and publishes the update. All these paths use the message and messageId fields, so
 * bind must run before any listener fires.
 */
package im.crisp.client.chat.identity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.internal.data.content.TextMessageModel;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.ThemeUtils.ThemeColor;

/**
 * Message bubble with an inline reply field. A null value means active: editable, with a send
 * button. A submitted value means read-only, with a check icon.
 */
final class TextMessageViewHolder extends MessageHolder {

    private final CardView card;

    private final TextView textView;

    private final LinearLayoutCompat fieldLayout;
    private final AppCompatImageView checkIcon;
    private final AppCompatEditText editField;
    private final AppCompatButton sendButton;

    private TextMessageModel message;
    private long messageId;
    /**
     * This is the watcher added by the last bind. It is kept so the next bind can remove it before
     * calling setText; otherwise the programmatic text would be saved as a draft and watchers
     * would pile up on a recycled field.
     */
    private TextWatcher draftWatcher;

    TextMessageViewHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.card_message);

        textView = itemView.findViewById(R.id.text_message);

        fieldLayout = itemView.findViewById(R.id.field_message);
        checkIcon = itemView.findViewById(R.id.check_field_message);
        editField = itemView.findViewById(R.id.text_field_message);
        sendButton = itemView.findViewById(R.id.button_field_message);
    }

    private void applyTheme(final boolean isActive) {
        Resources resources = Crisp.getContext().getResources();

        ThemeColor theme = ThemeColor.getThemeColor();

        card.setCardBackgroundColor(theme.getRegular());

        editField.setHintTextColor(theme.getRegular());

        // The send button always uses the theme's 700 shade, with a 2 dp corner radius.
        sendButton.setBackgroundDrawable(new BorderDrawable(theme.getShade700(), DeviceInfo.dpToPx(2)));

        // An active field gets a rounded fill, and a read-only field uses the disabled-border
        // drawable instead.
        fieldLayout.setBackground(
                isActive ?
                        new BorderDrawable(resources.getColor(R.color.chat_messages_field_theirs_textfield_background), DeviceInfo.dpToPx(2)) :
                        resources.getDrawable(R.drawable.field_border_disabled)
        );
        checkIcon.setVisibility(isActive ? View.GONE : View.VISIBLE);
        editField.setTextColor(
                isActive ?
                        resources.getColor(R.color.primarytext_regular) :
                        resources.getColor(R.color.chat_bubble_theirs_foreground)
        );
        // The new typeface is derived from the current one, so only the style changes: normal
        // while editable, bold once submitted.
        editField.setTypeface(Typeface.create(editField.getTypeface(), isActive ? Typeface.NORMAL : Typeface.BOLD));
        sendButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    private void bindListeners(final boolean isActive) {
        // The draft watcher is attached in both states. When the field is disabled the user cannot
        // type into it, so only programmatic changes could reach the watcher.
        editField.setEnabled(isActive);
        editField.addTextChangedListener(draftWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Editable editableText = editField.getText();
                if (editableText != null) {
                    updateDraft(editableText.toString());
                }
            }
        });
        // Read-only bindings set null listeners, so a recycled holder drops the handlers left over
        // from an earlier active binding.
        editField.setOnEditorActionListener(isActive ?
                (textView, actionId, event) -> {
                    // Only the done action submits. Returning false leaves the action unconsumed,
                    // so the system's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Editable editableText = editField.getText();
                        if (editableText != null) {
                            submitText(editableText.toString());
                        }
                    }
                    return false;
                } :
                null
        );
        sendButton.setEnabled(isActive);
        sendButton.setOnClickListener(isActive ?
                view -> {
                    Editable editableText = editField.getText();
                    if (editableText != null) {
                        submitText(editableText.toString());
                    }
                } :
                null
        );
    }

    private void updateDraft(@NonNull String draft) {
        // Every change updates the model's draft and is published with the extra flag set to
        // false, unlike the two-argument update that submitText uses.
        message.setDraft(draft);

        CrispBus.getInstance().updateMessage(messageId, message, false);
    }

    /**
     * The value is set before rebinding so the view reflects it: the rebind shows the field
     * read-only.
     */
    private void submitText(@NonNull String content) {
        message.setValue(content);

        bind(message, messageId);

        // This runs after the rebind, so the view is already read-only by the time the update goes
        // out.
        CrispBus.getInstance().updateMessage(messageId, message);
    }

    final void bind(@NonNull TextMessageModel message, long id) {
        this.message = message;
        messageId = id;

        // The message text passes through Smiley before display.
        textView.setText(Smiley.getSmiledString(message.getText()));

        editField.setHint(message.getHint());

        String value = message.getValue();

        // A submitted value takes precedence over the message content.
        editField.removeTextChangedListener(draftWatcher);
        editField.setText(value != null ? value : message.getContent());

        // Any non-null value counts as submitted. For example, a value of "yes" shows "yes" in
        // bold in a disabled field with the check icon, while a null value shows the content in an
        // editable field with the send button.
        final boolean isActive = value == null;

        applyTheme(isActive);
        bindListeners(isActive);
    }

}
