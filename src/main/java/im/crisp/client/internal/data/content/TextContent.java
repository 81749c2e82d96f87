/*
 * Wraps the body of a text message. getText never returns null, and the private no-argument
 * constructor used by Gson starts text as "".
 */
package im.crisp.client.internal.data.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a text message. On the wire it is a bare JSON string.
 */
public final class TextContent extends MessageContent {

    private static final long serialVersionUID = 1L;

    @SerializedName("text")
    private String text;

    /**
     * Used by Gson.
     */
    private TextContent() {
        this.text = "";
    }

    public TextContent(@NonNull final String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text != null ? text : "";
    }
}
