package im.crisp.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.cache.DataCache;
import im.crisp.client.bus.SocketManager;

/**
 * Entry point of the SDK, holding the website identifier and the application context.
 *
 * @see ChatActivity
 * @see SocketManager
 */
public final class Crisp {
    public static final String TAG = "Crisp";
    public static final boolean ENABLE_LOGS = false;
    public static final boolean ENABLE_DEBUG_LOGS = false;
    /**
     * This is null until configure is called, and ChatActivity refuses to start while it is null.
     */
    private static String websiteId;
    private static Context context;
    private static SocketManager socketManager;

    /**
     * Configure the SDK Instance with the right website identifier,
     * then get the {@link SocketManager} instance.
     *
     * @param websiteId Identifier of the Crisp website.
     */
    public static void configure(@NonNull String websiteId) {
        Crisp.websiteId = websiteId;
        socketManager = SocketManager.getInstance();
    }

    /**
     *
     * @return Current identifier of the Crisp website (nullable).
     */
    @Nullable
    public static String getWebsiteId() {
        return Crisp.websiteId;
    }

    /**
     * Reset the current chat session.
     */
    public static void resetChatSession(Context context) {
        // The context is used only if no DataCache exists yet. Otherwise the existing instance is
        // cleared and the argument is ignored.
        DataCache.getInstance(context).clearSession();
    }

    /**
     *
     * @return The application context,
     * which *Should* be {@link ChatActivity#getApplicationContext}.
     */
    @Nullable
    public static Context getContext() {
        return Crisp.context;
    }

    /**
     * This is package-private. ChatActivity sets it on create and clears it on destroy.
     */
    static void setContext(@Nullable Context context) {
        Crisp.context = context;
    }

    /**
     * Delivers the given runnable to the Android's main looper.
     *
     * @param runnable The task to execute on the main looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        // post() always queues the task, so it runs later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
