/*
 * Reports errors returned by the server. INVALID_SESSION is compared with relay error strings by
 * the socket manager to reset the cached session. The int constructor turns a status into the
 * message, so 503 reads "(Server Error) 503".
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ServerException extends CrispException {

    public static final String INVALID_SESSION = "invalid_session";
    public static final String DECODING_IMAGE = "decoding_image";

    public ServerException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public ServerException(@Nullable String message) {
        super(message);
    }

    public ServerException(int httpStatus) {
        super(String.valueOf(httpStatus));
    }

    public ServerException(@Nullable Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}
