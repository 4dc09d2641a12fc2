/*
 * Callbacks through which a device takes in a new state, a named response to pass on, and the
 * result of a firmware update.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;

public interface DeviceCallbacks {

    public void updateState(DeviceState state, boolean external, int statusMessage);

    public void forwardResponse(String name, DeviceMessage response);

    public void updateFirmware(boolean status, int statusMessage);
}
