/*
 * Keeps the registry of known devices and carries out device requests. State changes and renames
 * become tasks, built by the device itself and run on a small thread pool, while queries reply at
 * once through the response handler. Discovery events add or drop local devices and register them
 * for state updates and refresh, and each addition or removal ends by sending the full device
 * list. Lookups by serial try the local map before the remote one, and reply with an offline error
 * when neither holds the id. shutdownExecutor stops the refresh scheduler, the state subscriber,
 * discovery and the pool.
 */
package unnamed;

import android.os.Bundle;

import com.milator.R;
import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;
import com.milator.utils.ProcessState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.elrivik.upnpstack.upnp.ControlPoint;
import ru.elrivik.upnpstack.upnp.Device;

/**
 * Keeps two maps keyed by serial: devices found on the local network and remoteDevices from the
 * remote list. Lock order is devices before remoteDevices; never take devices while holding
 * remoteDevices.
 */
public class DeviceManager implements DeviceListener {

    private final ExecutorService executor;
    private final DeviceResponseHandler listener;
    /**
     * The latest Wi-Fi connect task, kept so that getConnectionState can ask it for progress. It
     * is null until connect is first called.
     */
    private WifiConnectTask currentTask;
    private final Map /* LocalDevice */ devices;
    private final Map /* StoredDevice */ remoteDevices;
    /**
     * It is given the devices map itself.
     */
    private final DefaultRefreshScheduler refreshScheduler;
    private final BinaryStateSubscriber stateSubscriber;
    private final DeviceDiscovery discovery;

    private boolean isRemote(String serial) {
        // buildDeviceList calls this while it holds devices, which matches the documented lock
        // order.
        synchronized (remoteDevices) {
            return remoteDevices.containsKey(serial);
        }
    }

    /**
     * Remote access can be enabled only for a device present on the local network. The device is
     * read under the lock, and the task is queued after the lock is released.
     */
    private void enableRemoteAccess(String serial) {
        LocalDevice target;
        synchronized (devices) {
            target = (LocalDevice) devices.get(serial);
        }
        if (target == null) {
            DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_REMOTE_ACCESS);
            mess.setResult(false);
            mess.setOperationMessage(R.string.error_offline_device);
            listener.send(mess);
            // For a serial that is not local, an offline error is sent and the whole registry is
            // reset, which also wakes discovery.
            reset();
        } else {
            Device device = (Device) target.getDeviceObject();
            executor.execute(new RemoteAccessTask(device, listener, this));
        }
    }

    /**
     * Local devices come first and are flagged remote when their serial is also remote. A remote
     * device is added only if no local device has its serial, so each serial appears once.
     */
    private List buildDeviceList() {
        List ret = new ArrayList();
        synchronized (devices) {
            for (Iterator iterator = devices.values().iterator(); iterator.hasNext(); ) {
                LocalDevice device = (LocalDevice) iterator.next();
                DeviceItem item = new DeviceItem(device);
                item.setRemoteAccess(isRemote(device.getSerial()));
                ret.add(item);
            }

            synchronized (remoteDevices) {
                for (Iterator iterator = remoteDevices.values().iterator(); iterator.hasNext(); ) {
                    DeviceInfo device = (DeviceInfo) iterator.next();
                    // For example, local A and B with remote B and C give A, then B flagged as
                    // remote, then C.
                    if (!devices.containsKey(device.getSerial())) {
                        DeviceItem item = new DeviceItem(device);
                        item.setRemoteAccess(true);
                        ret.add(item);
                    }
                }
            }

            return ret;
        }
    }

    /**
     * A local entry takes precedence over a remote one with the same serial. Returns null when
     * neither map has the id.
     */
    public DeviceInfo findDevice(String id) {
        synchronized (devices) {
            if (devices.containsKey(id))
                return (DeviceInfo) devices.get(id);
        }

        synchronized (remoteDevices) {
            return remoteDevices.containsKey(id) ? (DeviceInfo) remoteDevices.get(id) : null;
        }
    }

    /**
     * This always reports success. An empty registry sends an empty list under key_device_list.
     */
    public void sendDeviceList() {
        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_DEVICE_LIST);
        mess.setResult(true);
        mess.putList("key_device_list", buildDeviceList());
        listener.send(mess);
    }

    public void setDeviceState(Bundle data) {
        String id = data.getString("key_device_id");
        // DeviceState.valueOf throws before any lookup is done: IllegalArgumentException for a
        // name that is not a constant, and NullPointerException when the key is missing.
        DeviceState state = DeviceState.valueOf(data.getString("key_device_state"));
        synchronized (devices) {
            if (devices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) devices.get(id);
                // The task is created and queued while the map lock is held. For a StoredDevice,
                // creating the task already marks its state as UNKNOWN.
                executor.execute(device.createStateTask(state));
                return;
            }
        }

        synchronized (remoteDevices) {
            if (remoteDevices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) remoteDevices.get(id);
                executor.execute(device.createStateTask(state));
                return;
            }
        }

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_SET_STATE);
        mess.setResult(false);
        mess.setOperationMessage(R.string.error_offline_device);
        listener.send(mess);
    }

    /**
     * The whole remote set is replaced, so an empty list empties it. The list is sent after
     * releasing the lock, because buildDeviceList takes devices first.
     */
    @Override
    public void onDevicesChanged(List devices) {
        synchronized (remoteDevices) {
            remoteDevices.clear();
            for (Iterator iterator = devices.iterator(); iterator.hasNext(); )  {
                RemoteDevice item = (RemoteDevice) iterator.next();
                // Each record is wrapped so that its task callbacks report through the same
                // handler. If a serial repeats in the list, the last entry wins.
                remoteDevices.put(item.getSerialNumber(), new StoredDevice(item, listener));
            }

        }
        sendDeviceList();
    }

    @Override
    public void onDeviceLost(Device upnpDevice) {
        Object target;
        synchronized (devices) {
            // The key is the UPnP serial, which is also what UpnpDevice.getSerial returns, so the
            // entry added in onDeviceFound is found here.
            target = devices.remove(upnpDevice.getSerialNumber());
        }
        if (target != null) {
            stateSubscriber.unregister((LocalDevice) target);
        }
        // The list is sent even when the serial was not known.
        sendDeviceList();
    }

    @Override
    public void onDeviceFound(Device upnpDevice, DeviceType dtype) {
        LocalDevice device = null;
        synchronized (devices) {
            // A serial that is already present is ignored, so repeated responses and notifies
            // neither replace the entry nor reset its cached state.
            if (!devices.containsKey(upnpDevice.getSerialNumber())) {
                device = new UpnpDevice(upnpDevice, listener, dtype);
                devices.put(device.getSerial(), device);
            }
        }
        // Registration, refresh start and the list message happen only for a new device, and
        // outside the lock.
        if (device != null) {
            stateSubscriber.register(device);
            refreshScheduler.start(device);
            sendDeviceList();
        }
    }

    public void reset() {
        // Each map is cleared under its own lock, so this method never holds both locks at once.
        synchronized (remoteDevices) {
            remoteDevices.clear();
        }

        synchronized (devices) {
            devices.clear();
        }

        stateSubscriber.clear();
        sendDeviceList();
        // wake only starts the thread or ends its wait. A search runs only if one was requested
        // earlier.
        discovery.wake();

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_FORSE_SEARCH);
        mess.setResult(true);
        listener.send(mess);
    }

    /**
     * Unlike the setters, this answers straight away from the cached state instead of querying the
     * device. For an UpnpDevice the cached state is UNKNOWN until its first state update.
     */
    public void getDeviceState(Bundle bundle) {
        String id = bundle.getString("key_device_id");
        DeviceInfo target = null;
        synchronized (devices) {
            if (devices.containsKey(id)) {
                target = (DeviceInfo) devices.get(id);
            }
        }

        if (target == null) {
            synchronized (remoteDevices) {
                if (remoteDevices.containsKey(id)) {
                    target = (DeviceInfo) remoteDevices.get(id);
                }
            }
        }

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_GET_STATE);
        if (target == null) {
            mess.setResult(false);
            mess.setOperationMessage(R.string.error_offline_device);
        } else {
            mess.setResult(true);
            mess.putString("key_device_id", id);
            mess.putString("key_device_state", target.getState().name());
        }

        listener.send(mess);
    }

    public Device getFirstDevice() {
        synchronized (devices) {
            // HashMap iteration order is unspecified, so with several local devices any one of
            // them may be returned. Returns null when there are none.
            return devices.isEmpty() ? null : (Device) ((LocalDevice) devices.values().iterator().next()).getDeviceObject();
        }
    }

    public void setDeviceName(Bundle data) {
        String id = data.getString("key_device_id");
        String name = data.getString("key_device_name");

        synchronized (devices) {
            if (devices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) devices.get(id);
                executor.execute(device.createNameTask(name));
                return;
            }
        }

        synchronized (remoteDevices) {
            if (remoteDevices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) remoteDevices.get(id);
                executor.execute(device.createNameTask(name));
                return;
            }
        }

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_SET_NAME);
        mess.setResult(false);
        mess.setOperationMessage(R.string.error_offline_device);
        listener.send(mess);
    }

    public void getConnectionState() {
        DeviceMessage mess;
        // Before any connect request, this reports success with the state FAIL.
        if (currentTask == null) {
            mess = new DeviceMessage(MessageType.REQUEST_CONNECT_STATE);
            mess.setResult(true);
            mess.putString("key_connection_state", ProcessState.FAIL.name());
        } else {
            mess = currentTask.getConnectionState();
        }

        listener.send(mess);
    }

    public void setRemoteAccess(Bundle data) {
        String id = data.getString("key_device_id");
        // Boolean.parseBoolean returns false for anything but "true" in any letter case, including
        // null, so a missing value takes the disabling branch.
        boolean value = Boolean.parseBoolean(data.getString("remote_state"));
        if (value) {
            enableRemoteAccess(id);
        } else {
            // Disabling clears the stored home id, key and SSID and the remote devices, then
            // wakes discovery.
            HomeSettings.getInstance().setHomeId("");
            HomeSettings.getInstance().setSmartKey("");
            HomeSettings.getInstance().setHomeSsid("");
            // The confirmation goes out before the remote map is cleared and the list is sent
            // again.
            DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_REMOTE_ACCESS);
            mess.setResult(true);
            mess.putString("remote_state", "false");
            listener.send(mess);

            synchronized (remoteDevices) {
                remoteDevices.clear();
            }

            sendDeviceList();
            discovery.wake();
        }
    }

    public void shutdownExecutor() {
        if(refreshScheduler != null) {
            refreshScheduler.shutdown();
        }
        stateSubscriber.stop();
        // Discovery is stopped only by its flag, so its thread exits the next time it checks.
        discovery.stop();
        executor.shutdown();
        // shutdownNow right after shutdown drops tasks still in the queue and interrupts the
        // running ones instead of letting them finish.
        executor.shutdownNow();
    }

    public void connect(Bundle bundle) {
        // The Wi-Fi task targets the first local device, which is null when none is known. The new
        // task replaces any earlier one as the task getConnectionState reports on.
        currentTask = new WifiConnectTask(getFirstDevice(), bundle, listener);
        executor.execute(currentTask);
    }

    public void startSearch() {
        // true selects the SSDP search, and false selects the remote search.
        discovery.requestScan(true);
    }

    public void startRemoteSearch() {
        discovery.requestScan(false);
    }

    public DeviceManager(DeviceResponseHandler listener) {
        int poolSize = 2;
        int maxQueueSize = 20;
        ThreadFactory threadFactory = new DeviceThreadFactory();
        BlockingQueue blockingQueue = new LinkedBlockingQueue(maxQueueSize);
        this.listener = listener;
        // Core and maximum size are both 2, so the pool never grows and the one-second keep-alive
        // does not apply. Once 2 tasks are running and 20 are waiting, execute uses the pool's
        // default policy, which throws RejectedExecutionException.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1L, TimeUnit.SECONDS, blockingQueue, threadFactory);
        devices = new HashMap();
        remoteDevices = new HashMap();
        refreshScheduler = new DefaultRefreshScheduler(devices);
        // One ControlPoint is shared by the state subscriber and discovery.
        ControlPoint controlPoint = new ControlPoint();
        stateSubscriber = new BinaryStateSubscriber(controlPoint);
        discovery = new DeviceDiscovery(this, controlPoint);
    }
}
