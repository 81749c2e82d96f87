/*
 * Keeps a list of listeners and, while that list is non-empty, one system registration: a
 * default-network callback from Android N on, or a connectivity broadcast receiver before it.
 * Every system report goes through onConnectivityChanged, which stores the state in lastConnected
 * and notifies listeners only when the state changes. addListener and removeListener are
 * synchronized and start or stop the registration, so the static fields describing it always
 * change together. isNetworkAvailable combines the active network info with the last report.
 */
package im.crisp.client.internal.bus.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import im.crisp.client.Crisp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device connectivity and tells its listeners when the network comes and goes.
 * The system is watched only while at least one listener is registered.
 */
public final class NetworkManager {

    /**
     * Called on whatever thread the system reports the change on, usually not the main thread.
     */
    public interface NetworkListener {

        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    private static final String TAG = "CrispNetwork";

    /**
     * Copy-on-write lets system threads iterate while listeners are added or removed under the
     * class lock.
     */
    private static final CopyOnWriteArrayList<NetworkListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * The manager the callback or receiver was registered with, so that the same one unregisters
     * it. Null while nothing is registered.
     */
    @Nullable
    private static ConnectivityManager connectivityManager;

    /**
     * Context whose connectivity is followed (the receiver is registered on it before N).
     */
    @Nullable
    private static Context registeredContext;

    @Nullable
    private static ConnectivityManager.NetworkCallback networkCallback;

    @Nullable
    private static BroadcastReceiver connectivityReceiver;

    /**
     * Last state reported by the system while registered, null when unknown. A lost default
     * network counts as offline even if the active network info has not caught up yet.
     */
    @Nullable
    private static volatile Boolean lastConnected;

    private NetworkManager() {
    }

    /**
     * Adds a listener. The first one starts watching the connectivity.
     *
     * @param listener Listener to add; adding the same one twice has no effect.
     */
    public static synchronized void addListener(@NonNull NetworkListener listener) {
        // addIfAbsent keeps duplicates out, so each listener hears each change only once.
        listeners.addIfAbsent(listener);
        // A new context (the application was re-created, e.g. between tests) is followed instead
        // of the old one.
        if (connectivityManager == null || registeredContext != Crisp.getContext()) {
            // The old registration is always removed first, so re-registering never leaves a
            // callback or receiver behind.
            unregister();
            register();
        }
    }

    /**
     * Removes a listener. The last one stops watching the connectivity.
     *
     * @param listener Listener to remove.
     */
    public static synchronized void removeListener(@NonNull NetworkListener listener) {
        listeners.remove(listener);
        // The last listener gone stops the system registration.
        if (listeners.isEmpty()) {
            unregister();
        }
    }

    /**
     * Whether the device currently has a connected network. Without a context (before
     * ChatActivity is created) the network is assumed available.
     *
     * @return True if a network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        final ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            // Without a context this reports available rather than offline, so callers are not
            // blocked before setup.
            return true;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        final boolean connected = info != null && info.isConnected();
        // Both conditions are needed: the active info must say connected, and no lost default
        // network may have been reported. Before any report, lastConnected is null and the info
        // alone decides.
        return connected && !Boolean.FALSE.equals(lastConnected);
    }

    @Nullable
    private static ConnectivityManager getConnectivityManager() {
        final Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static void register() {
        final Context context = Crisp.getContext();
        if (context == null) {
            Log.w(TAG, "No context yet, connectivity is not followed.");
            return;
        }
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        // Reset so that the first report after registering always reaches listeners, even if it
        // repeats the state from an earlier registration.
        lastConnected = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback = createNetworkCallback();
                // The system calls onAvailable shortly after registration when a default network
                // exists, which supplies the initial state.
                manager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityReceiver = createConnectivityReceiver();
                context.registerReceiver(connectivityReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            // These fields are set only after registration succeeded. On failure they stay null,
            // so the next addListener tries again.
            connectivityManager = manager;
            registeredContext = context;
        } catch (RuntimeException e) {
            // E.g. a SecurityException without ACCESS_NETWORK_STATE.
            Log.e(TAG, "Could not follow connectivity: " + e);
            // Dropped after a failure so that unregister never tries to remove something that was
            // never registered.
            networkCallback = null;
            connectivityReceiver = null;
        }
    }

    private static void unregister() {
        // Read into a local once; a null value means nothing is registered and there is nothing to
        // undo.
        final ConnectivityManager manager = connectivityManager;
        if (manager == null) {
            return;
        }
        try {
            if (networkCallback != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
            if (connectivityReceiver != null && registeredContext != null) {
                // The receiver is removed from the same context it was registered on, even if the
                // current context has changed since.
                registeredContext.unregisterReceiver(connectivityReceiver);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not stop following connectivity: " + e);
        }
        // Cleared even when unregistering threw, so the next addListener starts from a blank
        // state.
        connectivityManager = null;
        networkCallback = null;
        connectivityReceiver = null;
        registeredContext = null;
        lastConnected = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @NonNull
    private static ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // A new default network, including one that replaces another, reports connected.
                onConnectivityChanged(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing the default network reports offline, which isNetworkAvailable honours
                // even if the active info still says connected.
                onConnectivityChanged(false);
            }
        };
    }

    @NonNull
    private static BroadcastReceiver createConnectivityReceiver() {
        return new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered on registration reports the current state.
                final ConnectivityManager manager = connectivityManager;
                // The intent's extras are not read; the state comes from the registered manager.
                // With no manager registered, the report is offline.
                final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                onConnectivityChanged(info != null && info.isConnected());
            }
        };
    }

    /**
     * Records the new state and notifies every listener. Repeated reports of the same state
     * (e.g. onAvailable for a network replacing another) are passed on only once.
     */
    private static void onConnectivityChanged(boolean connected) {
        // Not synchronized; lastConnected is volatile, so every thread sees the latest report.
        final Boolean previous = lastConnected;
        lastConnected = connected;
        // The first report, with previous null, always passes. After that, true following true is
        // dropped, and false following true notifies.
        if (previous != null && previous == connected) {
            return;
        }
        Log.d(TAG, connected ? "Network connected." : "Network disconnected.");
        // Listeners run on the reporting thread, one after another.
        for (NetworkListener listener : listeners) {
            if (connected) {
                listener.onNetworkConnected();
            } else {
                listener.onNetworkDisconnected();
            }
        }
    }
}
