/*
 * Raised when the relay reports an error equal to INVALID_EMAIL_FORMAT. The int constructor uses
 * the HTTP status as the message, so 400 gives "(Server Error) 400". It shares that prefix with
 * ServerException, so the localized text alone cannot tell the two apart.
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class InvalidEmailException extends CrispException {

    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";

    public InvalidEmailException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public InvalidEmailException(@Nullable String message) {
        super(message);
    }

    public InvalidEmailException(int httpStatus) {
        super(String.valueOf(httpStatus));
    }

    public InvalidEmailException(@Nullable Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}
