/*
 * Receives discovery events: a whole new remote device list, a lost device, or a found device
 * together with its type.
 */
package unnamed;

import com.milator.utils.DeviceType;

import java.util.List;

import ru.elrivik.upnpstack.upnp.Device;

public interface DeviceListener {

    public void onDevicesChanged(List list);
    public void onDeviceLost(Device device);
    public void onDeviceFound(Device device, DeviceType dtype);
}
