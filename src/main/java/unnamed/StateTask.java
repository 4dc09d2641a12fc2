package unnamed;

import com.milator.R;
import com.milator.services.device.executor.local.state.DeviceState;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

/**
 * Switches a local device ON or OFF with SetBinaryState and reports the result.
 */
public class StateTask extends DeviceTask {

	private final DeviceCallbacks callback;

	private final DeviceState state;

	public StateTask(final Device device, final DeviceCallbacks callback, final DeviceState state) {
		super(device);
		this.callback = callback;
		this.state = state;
	}

	@Override
	public void run() {
		try {
			final Action action = getAction("urn:Belkin:service:basicevent:1", "SetBinaryState");
			// Any target other than ON is sent as "0".
			action.setArgumentValue("BinaryState", state == DeviceState.ON ? "1" : "0");
			if (action.postControlAction()) {
				callback.updateState(state, true, 0);
				return;
			}
		} catch (IllegalArgumentException ex) {
			AppLog.log("state setter", ex);
		}
		callback.updateState(DeviceState.UNKNOWN, true, R.string.error_offline_device);
	}
}
