/*
 * Runs RemoteSearchTask against an HTTPS server that answers every request with a fixed devices
 * XML and counts the requests. Each call the listener gets to onDevicesChanged adds "listed", then
 * one entry per device with serial, type, state and " updating" when an upgrade is flagged.
 * Comparing the whole string list checks the mapping, the order and which devices are dropped.
 */
package com.milator;

import static org.junit.Assert.assertEquals;

import com.milator.utils.DeviceType;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import ru.elrivik.upnpstack.upnp.Device;
import standin.Cloud;
import standin.Tls;
import unnamed.DeviceListener;
import unnamed.HomeSettings;
import unnamed.RemoteDevice;
import unnamed.RemoteSearchTask;

/** RemoteSearchTask against a cloud of its own on the cloud's port, for answers the stand-in never gives. */
public class RemoteSearchTaskTest extends AppCase {

    private HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private void serve(String devices) throws Exception {
        // The shared cloud is stopped first, so this server can bind Cloud.API_PORT.
        cloud.stop();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Cloud.API_PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", exchange -> {
            // Counted per exchange, so a test can prove no request was made.
            requests.incrementAndGet();
            byte[] body = ("<devices>" + devices + "</devices>").getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count; the context "/" serves the same body for
            // any path.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // server stays null in a test that never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private List<String> search() {
        List<String> found = new ArrayList<String>();
        new RemoteSearchTask(new DeviceListener() {
            public void onDevicesChanged(List list) {
                found.add("listed");
                for (Object item : list) {
                    RemoteDevice device = (RemoteDevice) item;
                    found.add(device.getSerialNumber() + " " + device.getDeviceType() + " " + device.getState()
                            + (device.isUpgradeAvailable() ? " updating" : ""));
                }
            }

            public void onDeviceLost(Device device) {
            }

            public void onDeviceFound(Device device, DeviceType type) {
            }
        }).run();
        return found;
    }

    /**
     * Builds one device element; more carries the optional status and fwUpgradeStatus tags.
     */
    private static String device(String serial, String model, String more) {
        return "<device><serialNumber>" + serial + "</serialNumber><modelCode>" + model + "</modelCode>" + more + "</device>";
    }

    @Test
    public void mapsStatusAndUpgradeStatusAndSkipsUnknownModels() throws Exception {
        serve(device("A", "Socket", "<status>1</status><fwUpgradeStatus>4</fwUpgradeStatus>")
                + device("B", "Lightswitch", "<status>0</status><fwUpgradeStatus>1</fwUpgradeStatus>")
                + device("C", "Insight", "<status>1</status><fwUpgradeStatus>4</fwUpgradeStatus>")
                + device("D", "Socket", "<status>2</status><fwUpgradeStatus>4</fwUpgradeStatus>")
                + device("E", "Socket", ""));
        // The task asks the cloud only when a home id and smart key are stored.
        HomeSettings.getInstance().setHomeId("1234567");
        HomeSettings.getInstance().setSmartKey("00ff");
        // Worked mapping: status 1 gives ON, 0 gives OFF, and 2 or a missing status gives UNKNOWN.
        // fwUpgradeStatus 4 adds nothing, while 1 or a missing value adds " updating". Socket maps
        // to WEMO_SWITCH and Lightswitch to LIGHT_SWITCH, and the Insight device C is left out.
        assertEquals("[listed, A WEMO_SWITCH ON, B LIGHT_SWITCH OFF updating, D WEMO_SWITCH UNKNOWN, E WEMO_SWITCH UNKNOWN updating]",
                search().toString());
    }

    @Test
    public void withoutAHomeIdAsksNothingAndListsNothing() throws Exception {
        serve(device("A", "Socket", "<status>1</status>"));
        // With no stored home id the listener still gets one empty list, and the server sees no
        // request.
        assertEquals("[listed]", search().toString());
        assertEquals(0, requests.get());
    }
}
