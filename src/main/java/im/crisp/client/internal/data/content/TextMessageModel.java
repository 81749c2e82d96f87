/*
 * Holds a form field inside a message together with two separate inputs. The value is sent and
 * received through Gson, while the draft stays on the device. setDraft records typing, setValue
 * submits, and getContent picks which of the two the field shows. Custom writeObject and
 * readObject carry the transient draft through Java serialization, so a cached message reopens
 * with its unfinished text.
 */
package im.crisp.client.internal.data.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Content of a field message: a prompt with an input field the visitor answers once.
 * JSON: {"id": "...", "text": "prompt", "hint": "...", "value": "submitted value, absent before"}.
 * <br>
 * The text typed so far (the draft) is kept locally with the cached message, never sent.
 * The row reads it as: {@link #getValue()} is {@code null} while the field is still open (not
 * submitted), and {@link #getContent()} is what the field shows (the submitted value, or else the
 * draft).
 */
public final class TextMessageModel extends MessageContent {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    @Nullable
    private String id;

    @SerializedName("text")
    @Nullable
    private String text;

    @SerializedName("hint")
    @Nullable
    private String hint;

    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Local draft. Transient so that Gson leaves it out of message:update; it is written by
     * {@link #writeObject(ObjectOutputStream)} for the cache.
     */
    @Nullable
    private transient String draft;

    /**
     * Used by Gson.
     */
    public TextMessageModel() {
    }

    public TextMessageModel(@Nullable final String id, @Nullable final String text, @Nullable final String hint) {
        this.id = id;
        this.text = text;
        this.hint = hint;
    }

    /**
     * @return The prompt.
     */
    @NonNull
    public String getText() {
        return text != null ? text : "";
    }

    /**
     * @return The field hint.
     */
    @Nullable
    public String getHint() {
        return hint;
    }

    /**
     * Stores the text typed so far.
     *
     * @param draft The typed text.
     */
    public void setDraft(@Nullable final String draft) {
        this.draft = draft;
    }

    /**
     * @return {@code null} while the field is open; once submitted, the submitted value, shown
     * locked.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    /**
     * Submits a value: the field becomes locked.
     *
     * @param value The submitted value.
     */
    public void setValue(@Nullable final String value) {
        this.value = value;
    }

    /**
     * @return The submitted value, or while the field is open the draft typed so far.
     */
    @Nullable
    public String getContent() {
        // Example: draft "Jo" with value null gives "Jo". After setValue("John"), the draft is
        // ignored and "John" is shown. Setting the value back to null reopens the field and shows
        // the old draft again.
        return value != null ? value : draft;
    }

    private void writeObject(final ObjectOutputStream os) throws IOException {
        // The non-transient fields are written first and the draft after them. readObject reads
        // them back in the same order; reading the draft first would take it from the wrong
        // position in the stream.
        os.defaultWriteObject();
        os.writeObject(draft);
    }

    private void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        draft = (String) is.readObject();
    }
}
