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
 * Keeps two maps keyed by serial: devices found on the local network and pendingDevices from the
 * remote list. Lock order is devices before pendingDevices; never take devices while holding
 * pendingDevices.
 */
public class DeviceManager implements DeviceListener {

    private final ExecutorService executor;
    private final DeviceResponseHandler listener;
    private WifiConnectTask currentTask;
    private final Map /* LocalDevice */ devices;
    private final Map /* StoredDevice */ pendingDevices;
    private final DefaultRefreshScheduler deviceStore;
    private final BinaryStateSubscriber deviceSearch;
    private final DeviceDiscovery discovery;

    /**
     * buildDeviceList calls this while holding devices, which follows the allowed lock order.
     */
    private boolean isPending(String serial) {
        synchronized (pendingDevices) {
            return pendingDevices.containsKey(serial);
        }
    }

    /**
     * An unknown serial gets an offline error reply and then a reset, which empties both maps and
     * wakes discovery.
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
            reset();
        } else {
            Device device = (Device) target.getDeviceObject();
            executor.execute(new RemoteAccessTask(device, listener, this));
        }
    }

    /**
     * Local devices come first and are flagged remote when their serial is also pending. A pending
     * device is added only if no local device has its serial, so each serial appears once.
     */
    private List buildDeviceList() {
        List ret = new ArrayList();
        synchronized (devices) {
            for (Iterator iterator = devices.values().iterator(); iterator.hasNext(); ) {
                LocalDevice device = (LocalDevice) iterator.next();
                DeviceItem item = new DeviceItem(device);
                item.setRemoteAccess(isPending(device.getSerial()));
                ret.add(item);
            }

            synchronized (pendingDevices) {
                for (Iterator iterator = pendingDevices.values().iterator(); iterator.hasNext(); ) {
                    DeviceInfo device = (DeviceInfo) iterator.next();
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
     * A local entry takes precedence over a pending one with the same serial. Returns null when
     * neither map has the id.
     */
    public DeviceInfo findDevice(String id) {
        synchronized (devices) {
            if (devices.containsKey(id))
                return (DeviceInfo) devices.get(id);
        }

        synchronized (pendingDevices) {
            return pendingDevices.containsKey(id) ? (DeviceInfo) pendingDevices.get(id) : null;
        }
    }

    public void sendDeviceList() {
        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_DEVICE_LIST);
        mess.setResult(true);
        mess.putList("key_device_list", buildDeviceList());
        listener.send(mess);
    }

    public void setDeviceState(Bundle data) {
        String id = data.getString("key_device_id");
        // valueOf throws for a missing or unknown state name, so nothing is queued and no reply is
        // sent.
        DeviceState state = DeviceState.valueOf(data.getString("key_device_state"));
        synchronized (devices) {
            if (devices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) devices.get(id);
                executor.execute(device.createStateTask(state));
                return;
            }
        }

        synchronized (pendingDevices) {
            if (pendingDevices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) pendingDevices.get(id);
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
     * The whole pending set is replaced, so an empty list empties it. The list is sent after
     * releasing the lock, because buildDeviceList takes devices first.
     */
    @Override
    public void onDevicesChanged(List devices) {
        synchronized (pendingDevices) {
            pendingDevices.clear();
            for (Iterator iterator = devices.iterator(); iterator.hasNext(); )  {
                RemoteDevice item = (RemoteDevice) iterator.next();
                pendingDevices.put(item.getSerialNumber(), new StoredDevice(item, listener));
            }

        }
        sendDeviceList();
    }

    @Override
    public void onDeviceLost(Device upnpDevice) {
        Object target;
        synchronized (devices) {
            target = devices.remove(upnpDevice.getSerialNumber());
        }
        // Only a device that was actually in the map is unregistered.
        if (target != null) {
            deviceSearch.unregister((LocalDevice) target);
        }
        sendDeviceList();
    }

    @Override
    public void onDeviceFound(Device upnpDevice, DeviceType dtype) {
        LocalDevice device = null;
        synchronized (devices) {
            // A repeated announcement of a known serial is ignored, so a device is never
            // registered twice.
            if (!devices.containsKey(upnpDevice.getSerialNumber())) {
                device = new UpnpDevice(upnpDevice, listener, dtype);
                devices.put(device.getSerial(), device);
            }
        }
        // Registration, refresh scheduling and the list broadcast run outside the lock.
        if (device != null) {
            deviceSearch.register(device);
            deviceStore.start(device);
            sendDeviceList();
        }
    }

    /**
     * Empties both maps and the subscriptions, then wakes discovery so it starts or runs another
     * pass at once.
     */
    public void reset() {
        synchronized (pendingDevices) {
            pendingDevices.clear();
        }

        synchronized (devices) {
            devices.clear();
        }

        deviceSearch.clear();
        sendDeviceList();
        discovery.wake();

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_FORSE_SEARCH);
        mess.setResult(true);
        listener.send(mess);
    }

    public void getDeviceState(Bundle bundle) {
        String id = bundle.getString("key_device_id");
        DeviceInfo target = null;
        synchronized (devices) {
            if (devices.containsKey(id)) {
                target = (DeviceInfo) devices.get(id);
            }
        }

        if (target == null) {
            synchronized (pendingDevices) {
                if (pendingDevices.containsKey(id)) {
                    target = (DeviceInfo) pendingDevices.get(id);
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

    /**
     * HashMap order is unspecified, so "first" means any one device. Returns null when none has
     * been found.
     */
    public Device getFirstDevice() {
        synchronized (devices) {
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

        synchronized (pendingDevices) {
            if (pendingDevices.containsKey(id)) {
                DeviceInfo device = (DeviceInfo) pendingDevices.get(id);
                executor.execute(device.createNameTask(name));
                return;
            }
        }

        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_SET_NAME);
        mess.setResult(false);
        mess.setOperationMessage(R.string.error_offline_device);
        listener.send(mess);
    }

    /**
     * With no connect task started yet, the reported state is FAIL.
     */
    public void getConnectionState() {
        DeviceMessage mess;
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
        // parseBoolean gives false for a missing value and for anything other than "true" in any
        // case, so those disable remote access.
        boolean value = Boolean.parseBoolean(data.getString("remote_state"));
        if (value) {
            enableRemoteAccess(id);
        } else {
            // Disabling clears the stored home id, key and SSID and the pending devices, then
            // wakes discovery.
            HomeSettings.getInstance().setHomeId("");
            HomeSettings.getInstance().setSmartKey("");
            HomeSettings.getInstance().setHomeSsid("");
            DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_REMOTE_ACCESS);
            mess.setResult(true);
            mess.putString("remote_state", "false");
            listener.send(mess);

            synchronized (pendingDevices) {
                pendingDevices.clear();
            }

            sendDeviceList();
            discovery.wake();
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. After this, execute rejects
     * every new task.
     */
    public void shutdownExecutor() {
        if(deviceStore != null) {
            deviceStore.shutdown();
        }
        deviceSearch.stop();
        discovery.stop();
        executor.shutdown();
        executor.shutdownNow();
    }

    /**
     * Each call replaces currentTask. getFirstDevice returns null when no local device is known.
     */
    public void connect(Bundle bundle) {
        currentTask = new WifiConnectTask(getFirstDevice(), bundle, listener);
        executor.execute(currentTask);
    }

    public void startSearch() {
        discovery.requestScan(true);
    }

    public void startNmprRequests() {
        discovery.requestScan(false);
    }

    /**
     * Two fixed threads and at most 20 queued tasks. Under the default policy, execute throws
     * RejectedExecutionException once both threads are busy and the queue is full. Discovery and
     * the subscriber share one ControlPoint.
     */
    public DeviceManager(DeviceResponseHandler shandler) {
        int poolSize = 2;
        int maxQueueSize = 20;
        ThreadFactory threadFactory = new DeviceThreadFactory();
        BlockingQueue blockingQueue = new LinkedBlockingQueue(maxQueueSize);
        listener = shandler;
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1L, TimeUnit.SECONDS, blockingQueue, threadFactory);
        devices = new HashMap();
        pendingDevices = new HashMap();
        deviceStore = new DefaultRefreshScheduler(devices);
        ControlPoint controlPoint = new ControlPoint();
        deviceSearch = new BinaryStateSubscriber(controlPoint);
        discovery = new DeviceDiscovery(this, controlPoint);
    }
}
