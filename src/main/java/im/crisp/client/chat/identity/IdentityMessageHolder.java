/*
 * A chat row in which the user first picks a contact type from a list of options, then types an
 * email address or a phone number into a form. bind attaches an IdentityPickMessage and its id,
 * and it builds a new PickerAdapter with this holder as the listener. Selecting an option records
 * it on the message, pushes the message to CrispBus, and switches the step field so that
 * showAskStep swaps the list for the form. Each edit of the field is copied into the message, and
 * submitting sends the text to the bus only when it passes the email or phone check. The back
 * button returns to the list and clears the field.
 */
package im.crisp.client.chat.identity;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.internal.model.ChatEvent.ContactType;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.TextHelper;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.List;

final class IdentityMessageHolder extends MessageHolder implements PickerOptionHolder.OptionListener {
    /**
     * Gap in pixels between picker rows, converted from 8dp once when the class loads.
     */
    private static final int itemSpacing = (int) DeviceInfo.dpToPx(8);

    private final RecyclerView pickerList;
    private final LinearLayout pickContainer;
    private final LinearLayout askContainer;
    private final AppCompatTextView titleView;
    private final LinearLayoutCompat fieldContainer;
    private final AppCompatEditText textField;
    private final AppCompatButton submitButton;
    private final AppCompatImageButton backButton;
    private final CardView cardView;

    /**
     * A new adapter is made on every bind, so resetToPick always refreshes the adapter from the
     * latest bind.
     */
    private PickerAdapter identityAdapter;
    private IdentityPickMessage pickMessage;
    /**
     * Picks the visible form: PICK shows the option list, and the two ASK steps show the text
     * field. It also picks which check submitText applies.
     */
    private IdentityStep step;
    /**
     * Id under which the message is sent to CrispBus.updateMessage, both from the text watcher and
     * from onOptionSelected.
     */
    private long messageId;

    enum IdentityStep {
        PICK,
        ASK_EMAIL,
        ASK_PHONE,
    }

    /**
     * Puts the gap only above rows after the first, so there is no gap above the first row or
     * below the last one. With three rows and an 8dp spacing, the top offsets are 0, 8dp and 8dp.
     */
    static private final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(final int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect,
                @NonNull View view,
                @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state
        ) {
            outRect.bottom = 0;
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }

    IdentityMessageHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.card_message);
        pickContainer = itemView.findViewById(R.id.pick_identity_message);
        pickerList = itemView.findViewById(R.id.picker_pick_identity_message);
        // Added once here rather than in bind, since each addItemDecoration call adds one more
        // decoration to a reused holder and the offsets would stack.
        pickerList.addItemDecoration(new SpacingDecoration(itemSpacing));
        askContainer = itemView.findViewById(R.id.ask_identity_message);
        backButton = itemView.findViewById(R.id.back_button_ask_identity_message);
        backButton.setOnClickListener(v -> resetToPick());
        titleView = itemView.findViewById(R.id.title_ask_identity_message);
        fieldContainer = itemView.findViewById(R.id.field_ask_identity_message);
        textField = itemView.findViewById(R.id.text_field_ask_identity_message);
        // Every edit is copied into the message and pushed to the bus. This keeps the typed draft
        // when the row is bound again. Because of this, pickMessage and messageId must be set
        // before any text change, including the setText calls in bind and resetToPick.
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pickMessage.setText(s.toString());
                CrispBus.getInstance().updateMessage(messageId, pickMessage, false);
            }
        });
        // Returning false leaves the action unconsumed, so the default Done handling still runs
        // after submitText.
        textField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitText();
            }
            return false;
        });
        submitButton = itemView.findViewById(R.id.button_field_ask_identity_message);
        submitButton.setOnClickListener(v -> submitText());
        step = IdentityStep.PICK;
    }

    /**
     * Reads the theme colour again on each bind. One BorderDrawable instance is shared by the back
     * and submit buttons. The field border uses a fixed colour resource instead of the theme.
     */
    private void applyTheme() {
        ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        @ColorInt int regularColor = themeColor.getRegular();
        @ColorInt int shade700Color = themeColor.getShade700();
        BorderDrawable borderDrawable = new BorderDrawable(shade700Color, 2.0f);

        cardView.setCardBackgroundColor(regularColor);
        fieldContainer.setBackground(
                new BorderDrawable(
                        Crisp.getContext().getResources().getColor(R.color.chat_messages_field_theirs_textfield_background),
                        2.0f
                )
        );
        backButton.setBackgroundDrawable(borderDrawable);
        textField.setHintTextColor(regularColor);
        submitButton.setBackgroundDrawable(borderDrawable);
    }

    /**
     * Sets the title, hint and keyboard type for the current step, then shows the form. If step is
     * PICK, no case matches: the title and hint become null, the input type stays plain text, and
     * the form is still shown.
     */
    private void showAskStep() {
        pickContainer.setVisibility(View.GONE);
        int inputType = InputType.TYPE_CLASS_TEXT;
        String titleText = null;
        String fieldHint = null;
        Resources resources = Crisp.getContext().getResources();
        switch (step) {
            case ASK_EMAIL:
                titleText = resources.getString(R.string.chat_chat_message_text_identity_ask_email);
                fieldHint = resources.getString(R.string.chat_chat_message_text_identity_ask_field_email);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case ASK_PHONE:
                titleText = resources.getString(R.string.chat_chat_message_text_identity_ask_phone);
                fieldHint = resources.getString(R.string.chat_chat_message_text_identity_ask_field_phone);
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
        }
        titleView.setText(titleText);
        textField.setHint(fieldHint);
        textField.setInputType(inputType);
        askContainer.setVisibility(View.VISIBLE);
        textField.requestFocus();
    }

    /**
     * Clearing the field fires the text watcher, so an empty draft is pushed to the bus for this
     * message.
     */
    private void resetToPick() {
        step = IdentityStep.PICK;
        askContainer.setVisibility(View.GONE);
        pickContainer.setVisibility(View.VISIBLE);
        identityAdapter.refreshIdentity();
        textField.setText("");
    }

    /**
     * Input that fails the check is ignored: nothing is sent and the field keeps its text. In the
     * PICK step nothing happens.
     */
    private void submitText() {
        Editable text = textField.getText();
        if (text != null) {
            String userText = text.toString();
            switch (step) {
                case ASK_EMAIL:
                    if (TextHelper.isEmail(userText)) {
                        CrispBus.getInstance().setUserEmail(userText);
                    }
                    break;
                case ASK_PHONE:
                    if (TextHelper.isPhone(userText)) {
                        CrispBus.getInstance().setUserPhone(userText);
                    }
                    break;
            }
        }
    }

    /**
     * pickMessage and messageId are assigned before setText because the text watcher reads both.
     * Restoring the text therefore pushes one update to the bus before any option is selected.
     * With an empty option list, no option is selected here.
     */
    final void bind(IdentityPickMessage message, final long id) {
        // A row recycled for another message may still show the form of the previous one.
        if (message != pickMessage) {
            step = IdentityStep.PICK;
            askContainer.setVisibility(View.GONE);
            pickContainer.setVisibility(View.VISIBLE);
        }
        pickMessage = message;
        messageId = id;
        applyTheme();
        List<IdentityPickMessage.IdentityOption> options = message.getOptions();
        // A new adapter each time, so the options shown always come from the message now bound.
        identityAdapter = new PickerAdapter(options, this);
        pickerList.setAdapter(identityAdapter);
        textField.setText(message.getText());
        // A single option is chosen right away; otherwise restore the one already selected.
        if (options.size() == 1) {
            onOptionSelected(options.get(0));
        } else {
            // Only the first option marked selected is restored, because the loop breaks after it.
            for (IdentityPickMessage.IdentityOption option : options) {
                if (option.isSelected()) {
                    onOptionSelected(option);
                    break;
                }
            }
        }
    }

    /**
     * Maps the contact type to a step. Other types leave step as it was, but the form is still
     * shown. The field is cleared only when the step really changes, so a draft survives a repeat
     * of the same type.
     */
    public final void onContactTypeChanged(ContactType type) {
        IdentityStep previousStep = step;
        switch (type) {
            case EMAIL:
                step = IdentityStep.ASK_EMAIL;
                break;
            case PHONE:
                step = IdentityStep.ASK_PHONE;
                break;
        }
        if (previousStep != step) {
            textField.setText("");
        }
        showAskStep();
    }

    /**
     * Finds the step by comparing the option's label with the ContactType labels. A label matching
     * neither keeps the previous step, and showAskStep still runs.
     */
    @Override
    public void onOptionSelected(IdentityPickMessage.IdentityOption option) {
        // The selection is recorded before the update, so the bus gets the message with the option
        // already selected.
        pickMessage.selectOption(option);
        CrispBus.getInstance().updateMessage(messageId, pickMessage, false);
        if (ContactType.EMAIL.getLabel().equals(option.getLabel())) {
            step = IdentityStep.ASK_EMAIL;
        } else if (ContactType.PHONE.getLabel().equals(option.getLabel())) {
            step = IdentityStep.ASK_PHONE;
        }
        showAskStep();
    }
}
