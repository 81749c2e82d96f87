/*
 * Models a single-choice picker that Gson or the constructor fills with a prompt and a list of
 * options. selectOption updates the selected flags of the stored options in place. Options are
 * matched with isSameAs rather than by identity, so the option passed in need not be the stored
 * instance. setText replaces the prompt, which the identity picker uses to hold the typed contact
 * detail.
 */
package im.crisp.client.internal.data.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Content of a picker message: a prompt and options of which one can be selected.
 * JSON: {"id": "...", "text": "prompt", "choices": [{"value": "...", "label": "...", "selected": false}]}.
 * <br>
 * The local identity picker (message -10002) uses the same class: its options are labelled with
 * the contact type labels, and its text holds the contact detail typed so far.
 */
public final class IdentityPickMessage extends MessageContent {

    private static final long serialVersionUID = 1L;

    /**
     * An option of a picker.
     */
    public static final class IdentityOption implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("value")
        @Nullable
        private String value;

        @SerializedName("label")
        @Nullable
        private String label;

        @SerializedName("selected")
        private boolean selected;

        /**
         * Used by Gson.
         */
        public IdentityOption() {
        }

        public IdentityOption(@Nullable final String value, @Nullable final String label, final boolean selected) {
            this.value = value;
            this.label = label;
            this.selected = selected;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            // The label falls back to the value, then to "", so a row always has something to
            // display.
            if (label != null) {
                return label;
            }
            return value != null ? value : "";
        }

        public boolean isSelected() {
            return selected;
        }

        private boolean isSameAs(@NonNull final IdentityOption other) {
            if (this == other) {
                return true;
            }
            // If either side has a value, both must carry equal values, so an option with a value
            // never matches one without. Labels decide only when both values are null. Two such
            // options with null labels match only when they are the same instance.
            if (value != null || other.value != null) {
                return value != null && value.equals(other.value);
            }
            return label != null && label.equals(other.label);
        }
    }

    @SerializedName("id")
    @Nullable
    private String id;

    @SerializedName("text")
    @Nullable
    private String text;

    @SerializedName("choices")
    @Nullable
    private ArrayList<IdentityOption> choices;

    /**
     * Used by Gson.
     */
    public IdentityPickMessage() {
    }

    public IdentityPickMessage(@Nullable final String id, @Nullable final String text,
                               @NonNull final List<IdentityOption> choices) {
        this.id = id;
        this.text = text;
        this.choices = new ArrayList<>(choices);
    }

    /**
     * @return The prompt of a picker; for the identity picker, the contact detail typed so far.
     */
    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable final String text) {
        this.text = text;
    }

    @NonNull
    public List<IdentityOption> getOptions() {
        // Gson leaves choices null when the JSON has no "choices". An empty list is stored here so
        // callers can iterate without a null check. The returned list is the live one, so changes
        // to it change the message.
        if (choices == null) {
            choices = new ArrayList<>(0);
        }
        return choices;
    }

    /**
     * Selects the given option (matched by value, or by label when it has no value) and
     * unselects every other one.
     *
     * @param option The chosen option.
     */
    public void selectOption(@NonNull final IdentityOption option) {
        for (IdentityOption choice : getOptions()) {
            // Every option is assigned, not just the match, so any previous selection is cleared.
            // Several stored options sharing the chosen value would all end up selected.
            choice.selected = choice.isSameAs(option);
        }
    }
}
