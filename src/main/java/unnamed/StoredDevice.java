/*
 * Wraps a device record from the remote list and serves it through DeviceInfo, reading and
 * updating that record for name, state and firmware. The task factories pass the record and this
 * wrapper to each task. The outcome callbacks store the result on the record and send a message
 * through the handler. It always reports itself as offline.
 */
package unnamed;

import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

public class StoredDevice implements DeviceInfo {

    private final RemoteDevice data;
    private final DeviceResponseHandler listener;

    @Override
    public String getName() {
        return data.getFriendlyName();
    }

    @Override
    public void updateState(DeviceState actual, boolean force, int statusMessage) {
        DeviceMessage mess = new DeviceMessage(MessageType.REQUEST_SET_STATE);
        // The result is false only for UNKNOWN. Unlike UpnpDevice, a message is sent on every
        // call, even when the state has not changed.
        mess.setResult(actual != DeviceState.UNKNOWN);
        mess.setOperationMessage(statusMessage);
        mess.putString("key_device_id", data.getSerialNumber());
        mess.putString("key_device_state", actual.name());
        data.setState(actual);
        listener.send(mess);
    }

    @Override
    public void forwardResponse(String name, DeviceMessage response) {
        // The confirmed name is stored on the record before the response is forwarded.
        data.setFriendlyName(name);
        listener.send(response);
    }

    @Override
    public void updateFirmware(boolean status, int statusMessage) {
        // isFirmwareUpdating returns this flag, stored from the latest outcome.
        data.setUpgradeAvailable(status);
        DeviceMessage response = new DeviceMessage(MessageType.REQUEST_UPDATE_FIRMWARE);
        response.setResult(status);
        // On success the message carries the device id; on failure it carries only the status
        // message.
        if(status) {
            response.putString("key_device_id", data.getSerialNumber());
        } else {
            response.setOperationMessage(statusMessage);
        }
        listener.send(response);
    }

    @Override
    public String getSerial() {
        return data.getSerialNumber();
    }

    @Override
    public DeviceState getState() {
        return data.getState();
    }

    @Override
    public String getMacAddress() {
        return data.getMacAddress();
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public Object getDeviceObject() {
        // The caller receives the RemoteDevice record, not a UPnP Device.
        return getDevice();
    }

    @Override
    public DeviceType getType() {
        return data.getDeviceType();
    }

    @Override
    public Runnable createStateTask(DeviceState state) {
        // The record is marked UNKNOWN as soon as a change is requested, so getDeviceState answers
        // UNKNOWN until updateState stores the outcome.
        data.setState(DeviceState.UNKNOWN);
        return new StateChangeTask(data, state, this);
    }

    @Override
    public String getFirmwareVersion() {
        return data.getFirmwareVersion();
    }

    @Override
    public boolean isFirmwareUpdating() {
        return data.isUpgradeAvailable();
    }

    @Override
    public Runnable createNameTask(String name) {
        return new RenameTask(data, name, this);
    }

    @Override
    public Runnable createFirmwareUpdateTask(String version, String signature, String url) {
        return new FirmwareUpdateTask(data, this, signature, url);
    }

    public RemoteDevice getDevice() {
        return data;
    }

    public StoredDevice(RemoteDevice data, DeviceResponseHandler listener) {
        this.data = data;
        this.listener = listener;
    }
}
