/*
 * Drives DeviceManager and HomeNetworksScanner directly, without the UI, collecting every
 * DeviceMessage they send into a blocking queue. A manager subclass counts each getFirstDevice
 * call and answers null for the first hidden ones. A test can therefore make the plug seem missing
 * for a set number of lookups and see which lookup a report followed. The tests cover the
 * scanner's failure report and parsed network list, and connect's argument check, a failed status
 * and recovery from one failed status request.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.milator.services.device.command.MessageType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import ru.elrivik.upnpstack.upnp.Device;
import unnamed.DeviceManager;
import unnamed.DeviceMessage;
import unnamed.HomeNetworksScanner;
import unnamed.WifiNetwork;

public class SetupWorkersTest extends AppCase {

    private final BlockingQueue<DeviceMessage> messages = new LinkedBlockingQueue<>();
    /**
     * Counts every getFirstDevice call, hidden or not.
     */
    private final AtomicInteger deviceLookups = new AtomicInteger();
    private DeviceManager manager;

    @After
    public void stopManager() {
        if (manager != null) {
            // Stops the manager's executor so its work does not run on into the next test.
            manager.shutdownExecutor();
        }
    }

    /** A manager that has found the kitchen plug; its first {@code hidden} lookups answer "no device". */
    private void startManager(int hidden) throws InterruptedException {
        kitchen.start();
        manager = new DeviceManager(messages::add) {
            @Override
            public Device getFirstDevice() {
                // With hidden 4, lookups 1 to 4 return null, and lookup 5 onward returns the real
                // device.
                return deviceLookups.incrementAndGet() <= hidden ? null : super.getFirstDevice();
            }
        };
        manager.startSearch();
        // The loop body is empty because next blocks. It ends at the first device-list message
        // with a non-empty list, or next throws once a 15 s wait passes with no message at all.
        while (next(MessageType.REQUEST_DEVICE_LIST).getList("key_device_list").isEmpty()) {
            // until the plug is found
        }
    }

    private DeviceMessage next(MessageType type) throws InterruptedException {
        // Messages of other types are taken off the queue and dropped, so later calls never see
        // them.
        for (DeviceMessage message; (message = messages.poll(15, TimeUnit.SECONDS)) != null; ) {
            if (message.getType() == type) {
                return message;
            }
        }
        throw new AssertionError("no " + type);
    }

    private static String describe(DeviceMessage message) {
        // Success flag and operation message first, the message being 0 on success, then each
        // network as ssid/channel/signal/security/encryption.
        StringBuilder text = new StringBuilder(message.isSuccess() + " " + message.getOperationMessage());
        if (message.getList("key_home_networks") != null) {
            for (Object item : message.getList("key_home_networks")) {
                WifiNetwork n = (WifiNetwork) item;
                text.append(' ').append(n.getSsid()).append('/').append(n.getChannel()).append('/')
                        .append(n.getSignal()).append('/').append(n.getSecurity()).append('/').append(n.getEncryption());
            }
        }
        return text.toString();
    }

    @Test
    public void scannerReportsTheThirdFailureInARowThenTheParsedApList() throws Exception {
        // The failure report must be the first report and follow lookup 4, so none is sent for the
        // earlier misses. The parsed list then follows lookup 5, the first lookup that finds the
        // plug.
        startManager(4);
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        HomeNetworksScanner scanner = new HomeNetworksScanner(message -> {
            if (message.getType() == MessageType.RESPONSE_HOME_NETWORKS) {
                reports.add(describe(message) + " after lookup " + deviceLookups.get());
            }
        }, manager);
        Bundle start = new Bundle();
        start.putString("key_start_update", "true");
        scanner.onScanRequest(start);
        try {
            assertEquals("false " + R.string.error_home_networks_getting + " after lookup 4",
                    reports.poll(15, TimeUnit.SECONDS));
            assertEquals("true 0 HomeNet/6/80/WPA2PSK/AES Cafe/11/40/OPEN/NONE after lookup 5",
                    reports.poll(15, TimeUnit.SECONDS));
        } finally {
            // In finally, so the scanner is stopped even when an assert fails.
            scanner.stopScanning();
        }
    }

    @Test
    public void connectFailsOnMissingArgumentsAndOnAFailedStatus() throws Exception {
        startManager(0);
        Bundle args = new Bundle();
        args.putString("key_password", "secret-password");
        args.putString("key_auth_type", "WPA2PSK");
        args.putString("key_encrypt", "AES");
        // With no key_ssid, connect fails with error_connect_arguments, and the state request that
        // follows reports FAIL with the same message.
        manager.connect(args);
        assertEquals("false " + R.string.error_connect_arguments, describe(next(MessageType.REQUEST_CONNECT)));
        manager.getConnectionState();
        DeviceMessage state = next(MessageType.REQUEST_CONNECT_STATE);
        assertEquals("FAIL " + R.string.error_connect_arguments,
                state.getString("key_connection_state") + " " + state.getOperationMessage());
        // Nothing reached the plug.
        assertNull(kitchen.getConnectedSsid());

        args.putString("key_ssid", "Elsewhere");
        manager.connect(args);
        assertEquals("false " + R.string.error_connect_fail_status, describe(next(MessageType.REQUEST_CONNECT)));
        // Once an SSID is given, the plug does join Elsewhere, yet the connect is still reported
        // as failed with error_connect_fail_status.
        assertEquals("Elsewhere", kitchen.getConnectedSsid());
    }

    @Test
    public void connectOutlastsAStatusRequestThatFails() throws Exception {
        startManager(0);
        kitchen.refuse("GetNetworkStatus");
        Bundle args = new Bundle();
        args.putString("key_ssid", HOME);
        args.putString("key_password", "secret-password");
        args.putString("key_auth_type", "WPA2PSK");
        args.putString("key_encrypt", "AES");
        manager.connect(args);
        // The first status request, 3 s after the connect, fails; the next one, 3 s later, passes.
        Thread.sleep(4500);
        // 4.5 s falls between the two status requests, so only the first is refused.
        kitchen.allow("GetNetworkStatus");
        // One failed status request does not fail the connect.
        assertEquals("true 0", describe(next(MessageType.REQUEST_CONNECT)));
    }
}
