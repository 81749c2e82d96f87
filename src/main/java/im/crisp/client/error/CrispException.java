/*
 * Base class for the SDK's errors. It extends Throwable rather than RuntimeException, so it is a
 * checked type. Subclasses replace the "(Generic Error) " prefix of getLocalizedMessage with their
 * own; for example, the message "x" reads "(Generic Error) x", and a null message reads "(Generic
 * Error) null".
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CrispException extends Throwable {

    public static final String SOCKET_DISABLED = "Socket disabled";
    public static final String NO_SESSION = "no_session";

    public CrispException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public CrispException(@Nullable String message) {
        super(message);
    }

    public CrispException(@Nullable Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Generic Error) " + getMessage();
    }
}
