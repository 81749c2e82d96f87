/*
 * Reports SDK setup problems, with ready-made messages for an unconfigured SDK and an invalid
 * website id. The localized message adds "(SDK Error) " in front, so the message "Invalid
 * WebsiteID" reads "(SDK Error) Invalid WebsiteID".
 */
package im.crisp.client.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ConfigurationException extends CrispException {

    public static final String NOT_CONFIGURED_MESSAGE =
            "Crisp ChatBox SDK has not been configured yet."
                    + " Please make sure to call Crisp.configure(String websiteID) first!";

    public static final String INVALID_WEBSITE_ID = "Invalid WebsiteID";

    public ConfigurationException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(@Nullable String message) {
        super(message);
    }

    public ConfigurationException(@Nullable Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(SDK Error) " + getMessage();
    }
}
