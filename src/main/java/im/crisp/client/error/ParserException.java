/*
 * Reports a failure to read a response, with EMPTY_RESPONSE as a ready-made message. The localized
 * form adds the prefix "(Parser Error) ", so that constant reads "(Parser Error) Empty response".
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ParserException extends CrispException {

    public static final String EMPTY_RESPONSE = "Empty response";

    public ParserException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public ParserException(@Nullable String message) {
        super(message);
    }

    public ParserException(@Nullable Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Parser Error) " + getMessage();
    }
}
