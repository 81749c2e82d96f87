/*
 * Runs one GET for the configured website's settings on a single daemon thread and parses the JSON
 * body with the shared compact Gson into a SettingsEvent. It then posts exactly one callback to
 * the main thread. request does the blocking work and turns every failure into an exception; fetch
 * catches that and routes it to onFailure.
 */
package im.crisp.client.internal.bus.rest.settings;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonParseException;

import im.crisp.client.Crisp;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.error.ConfigurationException;
import im.crisp.client.error.ParserException;
import im.crisp.client.error.ServerException;
import im.crisp.client.gson.GsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the settings of the configured website over HTTP, off the main thread.
 */
public final class SettingsRequest {

    /**
     * Called on the main thread, where the fragments add and remove their bus listeners.
     */
    public interface Callback {

        void onSuccess(SettingsEvent data);

        void onFailure(Throwable cause);
    }

    /**
     * Default settings endpoint. The system property crisp.settings.url replaces it, e.g. to point
     * at a local stand-in. The website identifier is appended as the last path segment.
     */
    public static final String SETTINGS_URL = "https://client.relay.crisp.chat/settings";
    /**
     * The property is read on every request, so it can be set or cleared at runtime.
     */
    private static final String SETTINGS_URL_PROPERTY = "crisp.settings.url";

    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;

    private static final String TAG = "CrispSettings";

    /**
     * One request at a time, on a daemon thread so a hung request never keeps the process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private SettingsRequest() {
    }

    /**
     * GETs the settings of {@link Crisp#getWebsiteId()} and parses them into a
     * {@link SettingsEvent}. Exactly one of the callback's methods is called, on the main
     * thread: a non-2xx status gives a {@link ServerException} carrying the status (e.g. "404"),
     * a network error a {@link ServerException} wrapping it, and an empty or unreadable body a
     * {@link ParserException}.
     *
     * @param callback Receives the settings or the failure.
     */
    public static void fetch(@NonNull Callback callback) {
        // Read on the calling thread when fetch is called, so the queued request uses the id as it
        // was then, even if it changes before the request runs.
        final String websiteId = Crisp.getWebsiteId();

        // Requests from several fetch calls run one after another, in call order.
        executor.execute(() -> {
            final SettingsEvent data;
            try {
                data = request(websiteId);
            } catch (Throwable cause) {
                Log.e(TAG, "Settings request failed: " + cause.getLocalizedMessage());
                // Throwable is caught, errors included, so the callback always runs and the worker
                // thread survives.
                Crisp.runOnMainThread(() -> callback.onFailure(cause));
                return;
            }
            Crisp.runOnMainThread(() -> callback.onSuccess(data));
        });
    }

    @NonNull
    private static SettingsEvent request(String websiteId) throws Throwable {
        // A missing id fails before any network access and reaches onFailure as a
        // ConfigurationException.
        if (websiteId == null) {
            throw new ConfigurationException(ConfigurationException.NOT_CONFIGURED_MESSAGE);
        }

        final String baseUrl = System.getProperty(SETTINGS_URL_PROPERTY, SETTINGS_URL);
        HttpURLConnection connection = null;

        try {
            // The id is appended after a slash: a base of B and an id of abc give B/abc.
            final URL url = new URL(baseUrl + "/" + websiteId);
            Log.d(TAG, "Fetching settings from " + url);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Caching is disabled so that each fetch reaches the server.
            connection.setUseCaches(false);

            final int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails with that status, before the body is read.
            if (status < 200 || status >= 300) {
                throw new ServerException(status);
            }

            final SettingsEvent data;
            try (InputStream stream = connection.getInputStream();
                 Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Decoded as UTF-8 whatever charset the server declares.
                data = GsonProvider.getCompactGson().fromJson(reader, SettingsEvent.class);
            } catch (JsonParseException e) {
                // String.valueOf turns a null message into "null" instead of passing null on.
                throw new ParserException(String.valueOf(e.getMessage()), e);
            }

            // Gson returns null for an empty body, which is reported as EMPTY_RESPONSE.
            if (data == null) {
                throw new ParserException(ParserException.EMPTY_RESPONSE);
            }
            return data;

        } catch (IOException e) {
            // Unreachable host, refused connection, timeout or a broken transfer.
            throw new ServerException(String.valueOf(e), e);

        } finally {
            if (connection != null) {
                // Disconnects on every path, including after an exception was thrown.
                connection.disconnect();
            }
        }
    }
}
