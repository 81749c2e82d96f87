/*
 * Base for tests that drive the library through the real activity against a local Node server.
 * Before each test it starts the server if none is running in this JVM, sets the relay and
 * settings URLs as system properties and clears the library's singletons. After each test it tears
 * the activity down and clears the singletons again. Helpers open the chat, send messages, wait
 * for conditions while pumping the main looper, read the rendered message rows and call the
 * server's operator HTTP API for the current session.
 */
package im.crisp.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.SocketManager;
import im.crisp.client.cache.DataCache;
import io.socket.client.Socket;

/**
 * Runs the library as a host app does (Crisp.configure, then ChatActivity) against the stand-in
 * relay in stubs/, which is started once per test JVM and ends with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    protected static final String WEBSITE = "demo";
    /**
     * Static, so one server process serves every test in the JVM.
     */
    private static Process standIn;
    protected static String base;

    protected ActivityController<ChatActivity> controller;
    protected ChatActivity activity;

    @Before
    public void pointAtStandIn() throws Exception {
        if (standIn == null) {
            // The port comes from the standin.port property, or "0" when it is not set.
            standIn = new ProcessBuilder("node", "stubs/server.js", System.getProperty("standin.port", "0"))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            final String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            base = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
            // Ends the server together with the JVM, since no per-test teardown stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        }
        System.setProperty("crisp.relay.url", base);
        System.setProperty("crisp.settings.url", base + "/settings");
        resetSingletons();
    }

    @After
    public void closeChat() throws Exception {
        if (controller != null) {
            // Runs the activity through the rest of its lifecycle, then runs the posted work
            // before the singletons are dropped.
            controller.pause().stop().destroy();
            idle();
        }
        resetSingletons();
    }

    /** Drops the library's singletons, so the next test starts like a fresh process. */
    protected static void resetSingletons() throws Exception {
        // Reads the private static field through reflection; a null target reads the static value.
        final SocketManager manager = (SocketManager) get(SocketManager.class, null, "instance");
        if (manager != null) {
            final Socket socket = (Socket) get(SocketManager.class, manager, "socket");
            // Removes all event listeners before closing, so no handler runs during teardown. The
            // timers are cancelled so their threads don't reach into the next test.
            socket.off();
            socket.close();
            ((Timer) get(SocketManager.class, manager, "timeoutTimer")).cancel();
            ((Timer) get(SocketManager.class, manager, "heartbeatTimer")).cancel();
        }
        final CrispBus bus = (CrispBus) get(CrispBus.class, null, "instance");
        if (bus != null) {
            ((Timer) get(CrispBus.class, bus, "timer")).cancel();
        }
        set(SocketManager.class, null, "instance", null);
        set(CrispBus.class, null, "instance", null);
        set(DataCache.class, null, "instance", null);
    }

    protected static Object get(Class<?> type, Object target, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        // Makes private fields readable and writable.
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Configures the library and starts the chat, then waits until the session is joined. */
    protected ChatActivity openChat() {
        Crisp.configure(WEBSITE);
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        // Waits for both a cached session and at least one message row, so tests begin with a list
        // that has been laid out.
        waitFor("session joined", () -> DataCache.getInstance().getSession() != null
                && !messages().isEmpty());
        return activity;
    }

    /** Sends the text from the compose bar and waits until the stand-in has stored it. */
    protected void sendAndWaitForStandIn(String text) {
        ((EditText) view(R.id.field_compose)).setText(text);
        view(R.id.button_compose_send).performClick();
        // A substring check on the log's JSON text.
        waitFor("message stored by the stand-in", () -> log().toString().contains(text));
    }

    /** Runs the main looper, keeping its clock in step with real time, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 15 seconds of real time.
        final long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the paused main looper's clock by 25 ms and runs the tasks that become due,
            // then sleeps 25 ms, so real time and the looper clock move together and network
            // threads get time to post their results.
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** The message rows shown, as the texts of their views, top to bottom. */
    protected List<String> messages() {
        final List<String> rows = new ArrayList<>();
        final RecyclerView list = activity == null ? null : activity.findViewById(R.id.fragment_messages);
        if (list != null) {
            // Only the attached children are read, that is, rows currently laid out.
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(texts(list.getChildAt(i)));
            }
        }
        return rows;
    }

    protected static String texts(View view) {
        // A TextView passed in directly is read whatever its visibility; only the children of a
        // group are filtered.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // INVISIBLE and GONE children are both skipped.
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    final String child = texts(group.getChildAt(i));
                    // A space is added only between non-empty parts: children "Hello", "" and
                    // "10:00" give "Hello 10:00".
                    text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    protected static String sessionId() {
        // Needs a joined session, so call it only after openChat.
        return DataCache.getInstance().getSession().getSessionId();
    }

    /** Plays the operator: POSTs to the stand-in's operator API for this session. */
    protected static JsonElement operator(String action, String json) {
        return http("POST", "/operator/" + WEBSITE + "/" + sessionId() + "/" + action, json);
    }

    /** What the stand-in recorded for this session. */
    protected static JsonElement log() {
        return http("GET", "/operator/" + WEBSITE + "/" + sessionId() + "/log", null);
    }

    protected static JsonElement http(String method, String path, String json) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error responses are parsed as JSON as well, from the error stream.
            try (InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so the test fails with the cause.
            throw new AssertionError(e);
        }
    }
}
