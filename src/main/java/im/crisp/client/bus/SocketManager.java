/*
 * Keeps one shared Socket.IO connection to a relay and passes its events to weakly held listeners.
 * Adding the first listener calls connect(), which fetches the settings first when none are held
 * and then opens the socket. On connect, onConnected joins the cached session or creates one, and
 * the "session:joined" reply starts the heartbeat and resends actions queued while offline. A
 * 15-second init timer is armed by connect and cleared on connect or disconnect; if it fires, the
 * stalled start becomes a ChatInitializationException whose retry reconnects. Removing the last
 * listener disconnects, and any listener added later is first given the held settings and the last
 * joined session.
 */
package im.crisp.client.bus;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.socket.event.ErrorEvent;
import im.crisp.client.socket.event.PlainEvent;
import im.crisp.client.socket.event.SocketEvent;
import im.crisp.client.bus.command.SessionCreate;
import im.crisp.client.bus.command.SessionHeartbeat;
import im.crisp.client.bus.command.SessionJoin;
import im.crisp.client.bus.event.AcknowledgeReadEvent;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.MessageComposeEvent;
import im.crisp.client.bus.event.MessageReceivedEvent;
import im.crisp.client.bus.event.MessageSentEvent;
import im.crisp.client.bus.event.MessageUpdatedEvent;
import im.crisp.client.bus.event.SessionCreatedEvent;
import im.crisp.client.bus.event.SessionErrorEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.bus.event.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.bus.rest.settings.SettingsRequest;
import im.crisp.client.cache.DataCache;
import im.crisp.client.error.ChatInitializationException;
import im.crisp.client.error.InvalidEmailException;
import im.crisp.client.error.ServerException;
import im.crisp.client.ui.util.ComparableWeakReference;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONObject;

public final class SocketManager {

    /**
     * Callbacks are run directly from socket event handlers and from Timer tasks, so they can
     * arrive on the socket library's threads or on a Timer thread rather than the main thread.
     */
    public interface SocketListener {

        /**
         * Receives server events that passed through handleAction, and also the settings from the
         * fetch.
         */
        void onAction(@NonNull ErrorEvent action);

        void onError(@NonNull Throwable error);

        void onConnected();

        void onDisconnected();
    }

    private static final String RELAY_URL = "https://client.relay.crisp.chat";
    /**
     * Reconnection waits start at 10 s and are capped at 30 s; TIMEOUT gives a connection attempt
     * 15 s.
     */
    private static final long RECONNECTION_DELAY = 10 * 1000L;
    private static final long RECONNECTION_DELAY_MAX = 30 * 1000L;
    private static final long TIMEOUT = 15 * 1000L;
    /**
     * 210000 ms, which is 3.5 minutes between heartbeats.
     */
    public static final int HEARTBEAT_INTERVAL = 210 * 1000;
    public static final int MAX_IDLE_TIME = 5 * 60 * 1000;
    /**
     * 15000 ms, matching the "15 seconds" in the message logged by startInitTimeout.
     */
    private static final long INIT_TIMEOUT = 15 * 1000L;

    @Nullable
    private static SocketManager instance;

    private static final String TAG = "CrispSocket";

    @NonNull
    private final Socket socket;

    @NonNull
    private final CopyOnWriteArrayList<ComparableWeakReference<SocketListener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Each Timer has its own thread. A non-null timeoutTask means initialization is still pending,
     * and onError relies on that to decide how to report a failure.
     */
    private final Timer timeoutTimer = new Timer();

    @Nullable
    private TimerTask timeoutTask;

    /**
     * Holds at most one repeating heartbeat task, tracked in heartbeatTask.
     */
    private final Timer heartbeatTimer = new Timer();

    @Nullable
    private TimerTask heartbeatTask;

    @Nullable
    private SettingsEvent settings;

    @Nullable
    private SessionJoinedEvent lastSession;

    /**
     * Actions sent while the socket is not connected. flushPendingActions resends them in their
     * original order after the next session join.
     */
    private ArrayList<PlainEvent> pendingActions = new ArrayList<>();


    /**
     * Get the singleton {@link SocketManager} object.
     *
     * @return {@link SocketManager}.
     */
    @NonNull
    public static SocketManager getInstance() {
        if (instance == null) {
            try {
                instance = new SocketManager();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * Constructor.
     *
     * @throws URISyntaxException In case the URI cannot be parsed.
     */
    private SocketManager() throws URISyntaxException {
        initialize();

        IO.Options options = new IO.Options();
        options.reconnectionDelay = RECONNECTION_DELAY;
        options.reconnectionDelayMax = RECONNECTION_DELAY_MAX;
        options.timeout = TIMEOUT;
        options.transports = new String[]{"websocket"};
        // The socket path is the website id under the root; for example, id "abc" gives "/abc".
        options.path = "/" + Crisp.getWebsiteId();

        // On devices below API 21, both the socket and HTTP calls go through a custom OkHttp
        // client. That client is set as the library default and also in these options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final OkHttpClient httpClient = createHttpClient();
            IO.setDefaultOkHttpWebSocketFactory(httpClient);
            IO.setDefaultOkHttpCallFactory(httpClient);

            options.callFactory = httpClient;
            options.webSocketFactory = httpClient;
        }

        // The relay address can be replaced through the "crisp.relay.url" system property;
        // otherwise the built-in default is used.
        socket = IO.socket(System.getProperty("crisp.relay.url", RELAY_URL), options);
        // Handlers are bound only after the socket exists, because each one is registered on it.
        bindSocketEvents();
    }

    /**
     * Create an instance of {@link OkHttpClient} to be used with Pre-Lollipop.
     *
     * @return {@link OkHttpClient} instance.
     */
    private OkHttpClient createHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // A single connection spec based on MODERN_TLS, limited to TLS 1.0 with all enabled cipher
        // suites, replaces OkHttp's default list.
        builder.connectionSpecs(Collections.singletonList(
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_0)
                        .allEnabledCipherSuites()
                        .build()));

        return builder.build();
    }

    /**
     * Flush pending actions queue after initialization.
     */
    private void flushPendingActions() {
        // The queue is copied and cleared before resending because sendAction appends to
        // pendingActions when the socket is not connected. Iterating the live list while it grows
        // would throw a ConcurrentModificationException; this way an action that still cannot be
        // sent is simply queued again.
        final ArrayList<PlainEvent> flushQueue = new ArrayList<>(pendingActions);
        pendingActions.clear();

        for (PlainEvent action : flushQueue) {
            sendAction(action);
        }
    }

    /**
     * Try connecting. The settings are fetched first when they are not known yet.
     */
    private void connect() {
        // The timer is armed before either branch, so the settings fetch counts toward the
        // deadline. startInitTimeout does nothing when a timer is already armed, so re-entering
        // from onSuccess keeps the original deadline.
        startInitTimeout();

        if (settings == null) {
            SettingsRequest.fetch(new SettingsRequest.Callback() {
                @Override
                public void onSuccess(SettingsEvent data) {
                    // The settings are kept only if the cache accepted them; otherwise they
                    // are neither stored nor announced.
                    boolean isSaved = DataCache.getInstance().saveSettings(data);

                    if (isSaved) {
                        settings = data;
                        notifyAction(data);
                    }

                    // Re-enters connect() even when saving failed. In that case settings is still
                    // null and the settings are fetched again.
                    connectInstance(SocketManager.this);
                }

                @Override
                public void onFailure(Throwable cause) {
                    // The init timer is armed at this point, so onError disconnects and reports a
                    // ChatInitializationException whose retry calls connect() again.
                    SocketManager.this.onError(cause);
                }
            });

        } else {
            Log.d(TAG, "Connecting…");
            // The socket's "connect" event then runs onConnected.
            socket.connect();
        }
    }

    /**
     * Disconnect.
     */
    private void disconnect() {
        Log.d(TAG, "Disconnecting…");

        // The timer is cancelled first so that an intentional disconnect is not later reported as
        // an initialization timeout.
        cancelInitTimeout();
        socket.disconnect();
    }

    /**
     * Start the timer that's responsible for returning an error if the SDK hasn't been initialized
     * after a certain moment.
     */
    private void startInitTimeout() {
        if (timeoutTask == null) {
            Log.d(TAG, "Starting chat initialization timeout of 15 seconds.");

            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "Chat initialization timeout has been exceeded.");

                    // disconnect() clears timeoutTask through cancelInitTimeout. As a result, the
                    // onError call below sees no pending timer and forwards this
                    // ChatInitializationException unchanged instead of wrapping it again.
                    disconnect();
                    SocketManager.this.onError(new ChatInitializationException(
                            () -> connectInstance(SocketManager.this)
                    ));
                }
            };

            // Runs once, 15000 ms after scheduling.
            timeoutTimer.schedule(timeoutTask, INIT_TIMEOUT);
        }
    }

    /**
     * Clear the scheduled actions related to the timer responsible for returning an error if the
     * SDK hasn't been initialized after a certain moment.
     */
    private void cancelInitTimeout() {
        if (timeoutTask != null) {
            Log.d(TAG, "Clearing chat initialization timeout.");

            timeoutTask.cancel();
            // The field is nulled because a cancelled TimerTask cannot be scheduled again;
            // startInitTimeout then builds a new one.
            timeoutTask = null;
        }
    }

    /**
     * Start heartbeat.
     */
    private void startHeartbeat() {
        // Reconnections produce repeated joins, and this guard keeps them from stacking extra
        // heartbeat tasks.
        if (heartbeatTask == null) {
            Log.d(TAG, "Scheduling heartbeat timer…");

            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    // The heartbeat goes through sendAction, so while the socket is not connected
                    // it is queued rather than emitted.
                    sendAction(new SessionHeartbeat());
                }
            };

            // The first beat fires after one full interval (210 s), then every 210 s.
            heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
        }
    }

    /**
     * Stop heartbeat.
     */
    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            Log.d(TAG, "Invalidating heartbeat timer…");

            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Callback handler when the connection with the relay has been opened.
     */
    private void onConnected() {
        Log.d(TAG, "Connected to WebSocket.");

        // The connection is open, so the init deadline no longer applies. Listeners hear about the
        // connection before any session request is sent.
        cancelInitTimeout();
        notifyConnected();

        String sessionId = null;

        Log.d(TAG, "SESSION CACHE - WEBSOCKET CONNECT");
        // The cached session decides between joining and creating: with an id, a SessionJoin is
        // sent; without one, a SessionCreate is sent, and the "session:created" reply leads to a
        // SessionJoin.
        SessionJoinedEvent session = DataCache.getInstance().getSession();
        if (session != null) {

            sessionId = session.getSessionId();
        }

        PlainEvent action;

        if (sessionId != null) {
            Log.d(TAG, "Found saved session.");
            action = new SessionJoin(sessionId);

        } else {
            action = new SessionCreate();
        }

        sendAction(action);
    }

    /**
     * Callback handler when the connection with the relay has been closed.
     */
    private void onDisconnected() {
        Log.i(TAG, "Disconnected from WebSocket.");

        // Clearing lastSession keeps listeners added while offline from being handed a session
        // from the dropped connection.
        lastSession = null;

        stopHeartbeat();
        notifyDisconnected();
    }

    /**
     * Callback handler for the relay errors.
     *
     * @param name Event name.
     * @param data Event data that threw the error.
     */
    private void onSocketError(@NonNull String name, @NonNull Object... data) {
        logSocketError(name, data);

        // Only the first argument is examined, by string equality with known error codes.
        // Connection-level errors, such as "connect_error" data, match neither code and are only
        // logged.
        if (data.length > 0) {
            if (ServerException.INVALID_SESSION.equals(data[0])) {
                // if something is wrong with our session, kill it and initiate a new one
                boolean isCleared = DataCache.getInstance().clearSession();

                if (isCleared) {
                    lastSession = null;
                    sendAction(new SessionCreate());
                }
            } else if (InvalidEmailException.INVALID_EMAIL_FORMAT.equals(data[0])) {
                // An email-format error reaches listeners as an InvalidEmailException; every other
                // relay error stops at the log.
                notifyError(new InvalidEmailException(InvalidEmailException.INVALID_EMAIL_FORMAT));
            }
        }
    }

    /**
     * Callback handler for internal errors.
     *
     * @param cause Origin of the error.
     */
    private void onError(@NonNull Throwable cause) {
        logError(cause);

        // While initialization is pending, any error tears the connection down, which also disarms
        // the timer. It is then reported as a ChatInitializationException whose retry calls
        // connect(). Later errors are passed to listeners as they are.
        if (timeoutTask != null) {
            disconnect();
            notifyError(new ChatInitializationException(this::connect));

        } else {
            notifyError(cause);
        }
    }

    // EVENTS

    /**
     * Handle the server events.
     *
     * @param action Error event.
     */
    private void handleAction(@NonNull ErrorEvent action) {
        final String actionError = action.getError();
        // An event carrying an error is not dispatched by name. Its event name and error text go
        // to onSocketError, where, for example, an error equal to ServerException.INVALID_SESSION
        // triggers a fresh session.
        if (actionError != null) {
            onSocketError(action.getEventName(), actionError);
            return;
        }

        // Each cast relies on bindSocketEvents having parsed that event name into the matching
        // class. A "session:error" without an error string falls to the default and is dropped.
        switch (action.getEventName()) {
            case "session:created":
                onSessionCreated((SessionCreatedEvent) action);
                break;
            case "session:joined":
                onSessionJoined((SessionJoinedEvent) action);
                break;
            case "website:users:available":
                onUsersAvailable((WebsiteUsersAvailableEvent) action);
                break;
            case "message:compose:received":
                onMessageComposeReceived((MessageComposeEvent) action);
                break;
            case "message:sent":
                onMessageSent((MessageSentEvent) action);
                break;
            case "message:updated":
                onMessageUpdated((MessageUpdatedEvent) action);
                break;
            case "message:acknowledge:read:send":
                onMessageAcknowledged((AcknowledgeReadEvent) action);
                break;
            case "message:received":
                onMessageReceived((MessageReceivedEvent) action);
                break;
            case "media:animation:listed":
                onMediaAnimationsListed((MediaAnimationsEvent) action);
                break;
            case "helpdesk:article:searched":
                onArticleSearched((ArticleSearchEvent) action);
                break;
            case "helpdesk:article:suggested":
                onArticleSuggested((ArticleSuggestEvent) action);
                break;
            default:
                break;
        }
    }

    /**
     * Handle the server "session:created" event.
     *
     * @param action Event data.
     */
    private void onSessionCreated(@NonNull SessionCreatedEvent action) {
        logReceivedAction(action);
        // The new session is joined right away, and the server answers with "session:joined".
        sendAction(new SessionJoin(action.getSessionId()));
    }

    /**
     * Handle the server "session:joined" event.
     *
     * @param action Event data.
     */
    private void onSessionJoined(@NonNull SessionJoinedEvent action) {
        action.setOnlineState(false);
        // lastSession changes only if the cache accepted the session, but the heartbeat,
        // notification and flush below still run when saving fails.
        boolean isSaved = DataCache.getInstance().saveSession(action);

        if (isSaved) {
            lastSession = action;
        }

        startHeartbeat();

        logReceivedAction(action);
        notifyAction(action);
        // The flush comes last, once a session is joined and listeners have been told about it, so
        // queued actions are emitted into that session.
        flushPendingActions();
    }

    /**
     * Handle the server "website:users:available" event.
     *
     * @param action Event data.
     */
    private void onUsersAvailable(@NonNull WebsiteUsersAvailableEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "message:acknowledge:read:send" event.
     *
     * @param action Event data.
     */
    private void onMessageAcknowledged(@NonNull AcknowledgeReadEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "message:received" event.
     *
     * @param action Event data.
     */
    private void onMessageReceived(@NonNull MessageReceivedEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "message:compose:received" event.
     *
     * @param action Event data.
     */
    private void onMessageComposeReceived(@NonNull MessageComposeEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "message:sent" event.
     *
     * @param action Event data.
     */
    private void onMessageSent(@NonNull MessageSentEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "message:updated" event.
     *
     * @param action Event data.
     */
    private void onMessageUpdated(@NonNull MessageUpdatedEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "media:animation:listed" event.
     *
     * @param action Event data.
     */
    private void onMediaAnimationsListed(@NonNull MediaAnimationsEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "helpdesk:article:searched" event.
     *
     * @param action Event data.
     */
    private void onArticleSearched(@NonNull ArticleSearchEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Handle the server "helpdesk:article:suggested" event.
     *
     * @param action Event data.
     */
    private void onArticleSuggested(@NonNull ArticleSuggestEvent action) {
        logReceivedAction(action);
        notifyAction(action);
    }

    /**
     * Bind the callbacks of the relay events.
     */
    private void bindSocketEvents() {
        // Both "connect" and "reconnect" go to onConnected, so every reconnection sends a new join
        // or create request. Server events are parsed from a JSONObject in the first argument, and
        // an event is dropped when parsing returns null.
        socket.on("connect", args -> onConnected())
                .on("connect_error", data -> onSocketError("connect_error", data))
                .on("connect_timeout", data -> onSocketError("connect_timeout", data))
                .on("disconnect", data -> onDisconnected())
                .on("reconnect", data -> onConnected())
                .on("reconnect_error", data -> onSocketError("reconnect_error", data))
                .on("reconnect_failed", data -> onSocketError("reconnect_failed", data))
                .on("error", data -> onSocketError("error", data))
                .on("session:created", args -> {
                    if (args.length > 0) {
                        SessionCreatedEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                SessionCreatedEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("session:joined", args -> {
                    if (args.length > 0) {
                        SessionJoinedEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                SessionJoinedEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("session:error", args -> {
                    if (args.length > 0) {
                        SessionErrorEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                SessionErrorEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("website:users:available", args -> {
                    // This event's payload is a plain Boolean rather than a JSON object, so its
                    // type is checked before a new event is built from it.
                    if (args.length > 0 && args[0] instanceof Boolean) {
                        handleAction(new WebsiteUsersAvailableEvent((Boolean) args[0]));
                    }
                }).on("message:compose:received", args -> {
                    if (args.length > 0) {
                        MessageComposeEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                MessageComposeEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("message:sent", args -> {
                    if (args.length > 0) {
                        MessageSentEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                MessageSentEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("message:updated", args -> {
                    if (args.length > 0) {
                        MessageUpdatedEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                MessageUpdatedEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("message:acknowledge:read:send", args -> {
                    if (args.length > 0) {
                        AcknowledgeReadEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                AcknowledgeReadEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("message:received", args -> {
                    if (args.length > 0) {
                        MessageReceivedEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                MessageReceivedEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("media:animation:listed", args -> {
                    if (args.length > 0) {
                        MediaAnimationsEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                MediaAnimationsEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("helpdesk:article:searched", args -> {
                    if (args.length > 0) {
                        ArticleSearchEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                ArticleSearchEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                }).on("helpdesk:article:suggested", args -> {
                    if (args.length > 0) {
                        ArticleSuggestEvent data = SocketEvent.fromJson2((JSONObject) args[0],
                                ArticleSuggestEvent.class);
                        if (data != null) {
                            handleAction(data);
                        }
                    }
                });
    }

    /**
     * Notify listeners of an established connection.
     */
    private void notifyConnected() {
        // Stale entries are removed first so that the loop below only visits references whose
        // listener was still reachable at that moment. Each notify method follows the same
        // pattern.
        removeStaleListeners();

        for (WeakReference<SocketListener> listener : listeners) {
            listener.get().onConnected();
        }
    }

    /**
     * Notify listeners of a closed connection.
     */
    private void notifyDisconnected() {
        removeStaleListeners();

        for (WeakReference<SocketListener> listener : listeners) {
            listener.get().onDisconnected();
        }
    }

    /**
     * Notify listeners of a new action.
     *
     * @param action Action that needs to be mapped.
     */
    private void notifyAction(@NonNull ErrorEvent action) {
        removeStaleListeners();

        for (WeakReference<SocketListener> listener : listeners) {
            listener.get().onAction(action);
        }
    }

    /**
     * Notify listeners of a threw action error.
     *
     * @param cause Cause object.
     */
    private void notifyError(@NonNull Throwable cause) {
        removeStaleListeners();

        for (WeakReference<SocketListener> listener : listeners) {
            listener.get().onError(cause);
        }
    }

    /**
     * Clear stale listeners.
     */
    private void removeStaleListeners() {
        // Copied on write: listeners change on the main thread while socket threads dispatch.
        listeners.removeIf(entry -> entry.get() == null);
    }

    private void initialize() {
    }

    // LOGGING

    private void logReceivedAction(@NonNull ErrorEvent action) {
        Log.d(TAG, "Received action " + action.getEventName());
    }

    private void logSentAction(@NonNull PlainEvent action) {
        Log.d(TAG, "Sending action " + action.getEventName());
    }

    private void logError(@NonNull Throwable cause) {
        Log.e(TAG, String.valueOf(cause.getLocalizedMessage()));
    }

    private void logSocketError(@NonNull String name, @NonNull Object... args) {
        // Formats the arguments one per line, tab-indented and comma-separated. For example,
        // arguments "a" and 2 give "Args: [\n\ta,\n\t2\n]"; after the second argument, index 2 is
        // not less than total 2, so no comma follows it. With no arguments the result is "Args:
        // [\n\n]".
        final StringBuilder argsBuilder = new StringBuilder("Args: [\n");
        int index = 0;
        int total = args.length;

        for (Object arg : args) {
            argsBuilder.append('\t').append(arg);

            index++;

            if (index < total) {
                argsBuilder.append(",\n");
            }
        }

        argsBuilder.append("\n]");

        Log.e(TAG, "A websocket error occured.\nName: " + name + "\n" + argsBuilder);
    }

    /**
     * Connect the given manager instance.
     *
     * @param manager Current manager instance.
     */
    static void connectInstance(@NonNull SocketManager manager) {
        // Static entry point used by the settings callback and by the retry action that the init
        // timer builds. Being package-private, it also lets other classes in this package start a
        // connection.
        manager.connect();
    }

    /**
     * Returns the connection state.
     *
     * @return Is connected to the WebSocket.
     */
    public final boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Add a socket listener. If this is the first listener added, the connection with the relay
     * will be established.
     *
     * @param listener Listener instance.
     */
    public final void addListener(@NonNull SocketListener listener) {
        final ComparableWeakReference<SocketListener> entry = new ComparableWeakReference<>(listener);
        // Adding a listener that is already present does nothing: no replay and no connect.
        if (!listeners.contains(entry)) {
            listeners.add(entry);

            final int size = listeners.size();
            Log.d(TAG, "Adding listener. Number of listeners is " + size + '.');

            // The held settings and last session are replayed so that a late listener has the same
            // state as the earlier ones.
            if (settings != null) {
                listener.onAction(settings);
            }

            if (lastSession != null) {
                listener.onAction(lastSession);
            }

            // The first listener starts the connection. Any later listener is sent onConnected
            // directly, since the connection was started by the first.
            if (size == 1) {
                connect();
            } else {
                listener.onConnected();
            }
        }
    }

    /**
     * Remove a socket listener.
     *
     * @param listener Listener instance.
     */
    public final void removeListener(@NonNull SocketListener listener) {
        final ComparableWeakReference<SocketListener> entry = new ComparableWeakReference<>(listener);
        listeners.remove(entry);
        Log.d(TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');

        // Removing the last listener closes the socket; queued actions stay in pendingActions.
        if (listeners.isEmpty()) {
            disconnect();
        }
    }

    /**
     * Send an action to Crisp.
     *
     * @param action Action.
     */
    public final void sendAction(@NonNull PlainEvent action) {
        // Only the socket's connected state is checked, so once connected an action is emitted
        // even before a session is joined. While disconnected, it waits for the flush after the
        // next join.
        if (isConnected()) {
            final String eventName = action.getEventName();
            final JSONObject payload = action.toJson2();
            logSentAction(action);

            socket.emit(eventName, payload);

        } else {
            pendingActions.add(action);
        }
    }
}
