/*
 * Tests DeviceManager, and FirmwareChecker on top of it, by passing a queue's add method as the
 * send callback and reading back each DeviceMessage they emit. One test sends four requests for an
 * id the manager does not know and expects a failed offline reply to each, in order. Another
 * starts a local search and then merges a cloud device list, checking that a plug seen both ways
 * is listed once. The last checks that a firmware update is refused when no firmware check has
 * run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.milator.AppCase;
import com.milator.R;
import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class DeviceManagerTest extends AppCase {

    /**
     * A blocking queue lets nextList wait, with a timeout, for messages the manager's executor
     * sends from other threads.
     */
    private final BlockingQueue<DeviceMessage> sent = new LinkedBlockingQueue<>();
    private final DeviceManager manager = new DeviceManager(sent::add);

    @After
    public void shutDownManager() {
        // Stops the manager's executor after each test so its threads do not keep sending into a
        // finished test.
        manager.shutdownExecutor();
    }

    private List<DeviceItem> nextList() throws InterruptedException {
        // Waits up to 15 seconds for each message and skips any that are not device lists. A poll
        // that times out returns null, which ends the loop and fails the test. Each call therefore
        // returns the next list in the queue.
        for (DeviceMessage m = sent.poll(15, TimeUnit.SECONDS); m != null; m = sent.poll(15, TimeUnit.SECONDS)) {
            if (m.getType() == MessageType.REQUEST_DEVICE_LIST) {
                return m.getList("key_device_list");
            }
        }
        throw new AssertionError("no device list");
    }

    private static RemoteDevice remote(String serial) {
        RemoteDevice device = new RemoteDevice();
        device.setSerialNumber(serial);
        device.setState(DeviceState.OFF);
        device.setDeviceType(DeviceType.WEMO_SWITCH);
        return device;
    }

    @Test
    public void requestsForAnUnknownIdAnswerOffline() {
        Bundle data = new Bundle();
        data.putString("key_device_id", "221517K0109999");
        data.putString("key_device_state", "ON");
        data.putString("key_device_name", "Den");
        data.putString("remote_state", "true");
        // The test relies on each reply already being queued when these calls return: remove below
        // throws if the queue is empty.
        manager.getDeviceState(data);
        manager.setDeviceState(data);
        manager.setDeviceName(data);
        manager.setRemoteAccess(data);
        // The order of the types must match the order of the four calls above.
        for (MessageType type : new MessageType[] { MessageType.REQUEST_GET_STATE, MessageType.REQUEST_SET_STATE,
                MessageType.REQUEST_SET_NAME, MessageType.REQUEST_REMOTE_ACCESS }) {
            DeviceMessage reply = sent.remove();
            assertEquals(type, reply.getType());
            assertFalse(reply.isSuccess());
            assertEquals(R.string.error_offline_device, reply.getOperationMessage());
        }
    }

    @Test
    public void aRemotePlugFoundLocallyIsListedOnceAndFlaggedRemote() throws InterruptedException {
        kitchen.start();
        manager.startSearch();
        // After the search, only the locally started kitchen fixture is listed.
        assertEquals(1, nextList().size());
        // The cloud list repeats the kitchen serial and adds one unknown id. Two items are
        // expected, not three: the plug seen both locally and remotely is listed once, first,
        // flagged remote and online. The cloud-only device is flagged remote but offline.
        manager.onDevicesChanged(List.of(remote(kitchen.getSerial()), remote("221517K0109999")));
        List<DeviceItem> items = nextList();

        assertEquals(2, items.size());
        assertEquals(kitchen.getSerial(), items.get(0).getId());
        assertTrue(items.get(0).isRemoteAccess() && items.get(0).isOnline());
        assertEquals("221517K0109999", items.get(1).getId());
        assertTrue(items.get(1).isRemoteAccess());
        assertFalse(items.get(1).isOnline());
    }

    @Test
    public void aFirmwareUpdateBeforeAnyCheckIsRefused() {
        RemoteDevice device = remote("221517K0109999");
        device.setFirmwareVersion("WeMo_WW_2.00.11057.PVT");
        manager.onDevicesChanged(List.of(device));
        FirmwareChecker checker = new FirmwareChecker(sent::add);
        checker.setDeviceRegistry(manager);
        // Drops any messages already queued, such as ones onDevicesChanged may have sent, so that
        // remove returns the checker's reply.
        sent.clear();
        Bundle data = new Bundle();
        data.putString("key_device_id", "221517K0109999");
        // Setting the registry lets the checker find the device. Because no firmware check has
        // run, the update is refused with error_firmware_check.
        checker.updateFirmware(data);
        DeviceMessage reply = sent.remove();
        assertEquals(MessageType.REQUEST_UPDATE_FIRMWARE, reply.getType());
        assertFalse(reply.isSuccess());
        assertEquals(R.string.error_firmware_check, reply.getOperationMessage());
    }
}
