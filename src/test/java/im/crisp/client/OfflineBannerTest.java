/*
 * Checks that the offline banner shows while either the device network or the socket is down, and
 * hides only when both are up. The test toggles the two in both orders, and after each change it
 * checks that the banner stays visible until the second one recovers. network() sets the shadow
 * ConnectivityManager state and invokes the registered callbacks. socket() reads the private
 * Socket out of SocketManager by reflection, and reconnect() waits for an extra "session:join" in
 * the command log.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import im.crisp.client.bus.SocketManager;
import io.socket.client.Socket;

/** The offline banner follows the network and the socket. */
public class OfflineBannerTest extends ChatTestBase {

    @Test
    public void offlineBannerShowsWhileNetworkOrSocketIsDown() throws Exception {
        openChat();
        final View banner = view(R.id.banner_offline);
        waitFor("online", () -> banner.getVisibility() == View.GONE);

        network(false);
        // No wait is needed here, because network() already ran the callbacks and idled the main
        // looper.
        assertEquals("network lost", View.VISIBLE, banner.getVisibility());
        socket().disconnect();
        waitFor("socket down", () -> !SocketManager.getInstance().isConnected());
        network(true);
        // Restoring the network alone must leave the banner up, since the socket is still
        // disconnected.
        assertEquals("socket still down", View.VISIBLE, banner.getVisibility());
        reconnect();
        waitFor("both back", () -> banner.getVisibility() == View.GONE);

        socket().disconnect();
        waitFor("socket lost", () -> banner.getVisibility() == View.VISIBLE);
        network(false);
        reconnect();
        // After the rejoin the socket is up again, but the banner must stay visible while the
        // network is reported lost.
        assertEquals("network still down", View.VISIBLE, banner.getVisibility());
        network(true);
        assertEquals("both back again", View.GONE, banner.getVisibility());
    }

    private static Socket socket() throws Exception {
        return (Socket) get(SocketManager.class, SocketManager.getInstance(), "socket");
    }

    /** Reconnects the socket and waits until the library has rejoined (and so has been told). */
    private static void reconnect() throws Exception {
        final int joins = joins();
        socket().connect();
        waitFor("rejoined", () -> joins() > joins);
        idle();
    }

    private static int joins() {
        int count = 0;
        for (JsonElement command : log().getAsJsonObject().getAsJsonArray("commands")) {
            // Every "session:join" command in the log counts, including the one from opening the
            // chat.
            count += "session:join".equals(command.getAsJsonObject().get("event").getAsString()) ? 1 : 0;
        }
        return count;
    }

    /** Turns the device network off or on, as the system reports it to registered callbacks. */
    private void network(boolean connected) {
        final ConnectivityManager manager =
                (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A lost network is reported as a null active network info, while a restored one is
        // reported as a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // Callbacks are called directly because changing the shadow's network info alone does not
        // notify them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        idle();
    }
}
