/*
 * Checks that NetworkStateReceiver turns each network broadcast into a Connection and calls the
 * registered callback only when something changed since the last call.
 */
package com.milator.recievers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milator.recievers.NetworkStateReceiver.Connection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    public void routesWifiFirstAndNotifiesOnlyOnChange() {
        Host host = new Host();
        Context context = RuntimeEnvironment.getApplication();
        List<Connection> seen = new ArrayList<>();
        // Both constructor arguments are null; register supplies the context and the callback.
        NetworkStateReceiver receiver = new NetworkStateReceiver(null, null);
        receiver.register(context, seen::add);

        host.setNetwork("HomeNet", true);
        host.announceNetwork();
        host.announceNetwork();
        host.setNetwork("Cafe", false);
        host.announceNetwork();
        host.setNetwork(null, true);
        host.announceNetwork();
        host.setNetwork(null, false);
        host.announceNetwork();
        // Ethernet is set directly on the ConnectivityManager shadow before the last broadcast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        host.announceNetwork();
        // Unregistered before the assert, so nothing more can be added to seen.
        receiver.unregister();

        // Trace of six broadcasts giving five calls. HomeNet with data gives WI_FI, and the
        // repeated broadcast adds nothing. Cafe gives WI_FI again and is still reported, since the
        // network differs. Mobile data alone gives INTERNET, nothing gives NONE, and Ethernet
        // gives INTERNET.
        assertEquals(List.of(Connection.WI_FI, Connection.WI_FI, Connection.INTERNET, Connection.NONE,
                Connection.INTERNET), seen);
    }
}
