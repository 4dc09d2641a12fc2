/*
 * Represents a device found by UPnP discovery. It holds the UPnP Device and caches the last
 * reported state, MAC address and firmware version. The MAC and firmware version are first read
 * from the device description node. getPendingTasks returns reader tasks for whichever of them is
 * still missing, and their replies arrive through handleMacResponse and handleFirmwareResponse.
 * The tasks from the factories are given this object, and the callbacks turn each outcome into a
 * message for the handler.
 */
package unnamed;

import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

import java.util.ArrayList;
import java.util.List;

import ru.elrivik.upnpstack.upnp.Device;

public class UpnpDevice implements LocalDevice {

    private final Device device;
    private final DeviceResponseHandler listener;
    private final DeviceType type;
    /**
     * The last state reported through updateState, which is UNKNOWN until the first report.
     */
    private DeviceState state;
    private String macAddress;
    private String firmwareVersion;
    private boolean firmwareUpdating;

    public UpnpDevice(Device device, DeviceResponseHandler listener, DeviceType type) {
        this.device = device;
        this.listener = listener;
        this.type = type;
        this.state = DeviceState.UNKNOWN;
        // A null or empty value here makes getPendingTasks schedule a reader for it.
        this.macAddress = device.getDeviceNode().getNodeValue("macAddress");
        this.firmwareVersion = device.getDeviceNode().getNodeValue("firmwareVersion");
    }

    @Override
    public String getName() {
        return device.getFriendlyName();
    }

    @Override
    public void updateState(DeviceState actual, boolean force, int statusMessage) {
        // An unforced report of the state already held sends nothing. A forced report always
        // sends, and it fails for UNKNOWN. Example: with X stored, an unforced X sends nothing, an
        // unforced Y sends result true, and a forced UNKNOWN sends result false.
        if (force || !state.equals(actual)) {
            DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_SET_STATE);
            if (force) {
                mess.setResult(actual == DeviceState.UNKNOWN ? false : true);
            } else {
                mess.setResult(true);
            }

            mess.setOperationMessage(statusMessage);
            mess.putString("key_device_id", device.getSerialNumber());
            mess.putString("key_device_state", actual.name());
            listener.send(mess);
            // The state is stored only on a path that also sent a message.
            this.state = actual;
        }
    }

    @Override
    public void forwardResponse(String name, DeviceMessage response) {
        // The name is not kept here, because getName always reads the friendly name from the UPnP
        // Device.
        listener.send(response);
    }

    @Override
    public void updateFirmware(boolean status, int statusMessage) {
        // isFirmwareUpdating returns this flag from the latest outcome.
        this.firmwareUpdating = status;
        DeviceMessage response = new DeviceMessage(MessageType.REQUEST_UPDATE_FIRMWARE);
        response.setResult(status);
        if(status) {
            response.putString("key_device_id", device.getSerialNumber());
        } else {
            response.setOperationMessage(statusMessage);
        }
        listener.send(response);
    }

    @Override
    public String getSerial() {
        return device.getSerialNumber();
    }

    @Override
    public DeviceState getState() {
        return state;
    }

    @Override
    public void handleMacResponse(String macAddress) {
        DeviceMessage response = new DeviceMessage(MessageType.RESPONSE_MAC_RECIEVED);
        // A null reply keeps the old MAC and sends an error. An empty string is stored, and
        // getPendingTasks would then schedule another read.
        if(macAddress == null) {
            response.setResult(false);
            response.setOperationMessage(com.milator.R.string.error_mac_receive);
        } else {
            this.macAddress = macAddress;
            response.setResult(true);
            response.putString("key_device_id", device.getSerialNumber());
            response.putString("device_mac", this.macAddress);
        }
        listener.send(response);
    }

    @Override
    public void handleFirmwareResponse(String firmwareVersion) {
        DeviceMessage mess = new DeviceMessage(MessageType.RESPONSE_FIRMWARE_RECIEVED);
        // As with the MAC, a null reply leaves the cached version unchanged.
        if(firmwareVersion == null) {
            mess.setResult(false);
            mess.setOperationMessage(com.milator.R.string.error_firmware_receive);
        } else {
            this.firmwareVersion = firmwareVersion;
            mess.setResult(true);
            mess.putString("key_device_id", device.getSerialNumber());
            mess.putString("device_fimware_version", this.firmwareVersion);
        }
        listener.send(mess);
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public Object getDeviceObject() {
        return getUpnpDevice();
    }

    @Override
    public DeviceType getType() {
        return type;
    }

    @Override
    public Runnable createStateTask(DeviceState state) {
        return new StateTask(device, this, state);
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    @Override
    public RefreshTask getRefreshTask() {
        // Each call builds a new RefreshTask.
        return new RefreshTask(device, this);
    }

    @Override
    public List getPendingTasks() {
        List tasks = new ArrayList();
        // Example: with the MAC known and the firmware version null, the list holds one
        // FirmwareVersionReader.
        if(macAddress == null || macAddress.length() <= 0) {
            tasks.add(new MacAddressReader(device, this));
        }

        if(firmwareVersion == null || firmwareVersion.length() <= 0) {
            tasks.add(new FirmwareVersionReader(device, this));
        }

        return tasks;
    }

    @Override
    public Runnable createNameTask(String name) {
        return new FriendlyNameChanger(device, this, name);
    }

    @Override
    public Runnable createFirmwareUpdateTask(String version, String signature, String url) {
        return new FirmwareUpdateTask2(device, this, version, signature, url);
    }

    public Device getUpnpDevice() {
        return device;
    }
}
