/*
 * A common view of a device, whether it was found locally or comes from the remote list: its
 * identity, state and firmware data, plus factories for the tasks that change its state, name or
 * firmware.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

public interface DeviceInfo extends DeviceCallbacks {

    public Runnable createStateTask(DeviceState state);

    public Runnable createNameTask(String name);

    public Runnable createFirmwareUpdateTask(String version, String signature, String url);

    public String getName();

    public String getSerial();

    public DeviceState getState();

    public String getMacAddress();

    public boolean isOnline();

    public Object getDeviceObject();

    public DeviceType getType();

    public String getFirmwareVersion();

    public boolean isFirmwareUpdating();
}
