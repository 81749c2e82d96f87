/*
 * Signals that chat startup failed, and carries a Runnable that retries it. The socket manager
 * creates it with retries that reconnect, so a listener can run getRetryAction() to try again. The
 * message is always "Error starting chat", and the localized form adds the prefix "(Initialization
 * Error) ".
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ChatInitializationException extends CrispException {

    private static final String MESSAGE = "Error starting chat";

    @NonNull
    private final Runnable retryAction;

    public ChatInitializationException(@Nullable Throwable cause, @NonNull Runnable retryAction) {
        super(MESSAGE, cause);
        this.retryAction = retryAction;
    }

    public ChatInitializationException(@NonNull Runnable retryAction) {
        super(MESSAGE);
        this.retryAction = retryAction;
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Initialization Error) " + getMessage();
    }

    @NonNull
    public final Runnable getRetryAction() {
        return retryAction;
    }
}
