package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

/**
 * Reads a local device's state with GetBinaryState, reports it, and asks the scheduler for the
 * next refresh.
 */
public class RefreshTask extends DeviceTask {

	private final LocalDevice listener;

	private RefreshScheduler scheduler;

	public RefreshTask(final Device device, final LocalDevice listener) {
		super(device);
		this.listener = listener;
	}

	public void setScheduler(final RefreshScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public void run() {
		DeviceState state = DeviceState.UNKNOWN;
		try {
			final Action action = getAction("urn:Belkin:service:basicevent:1", "GetBinaryState");
			if (action.postControlAction()) {
				// "1" is ON; some plugs answer "8" or "1|..." while on.
				final String value = action.getArgumentValue("BinaryState");
				if (value.startsWith("1") || value.startsWith("8")) {
					state = DeviceState.ON;
				} else if (value.startsWith("0")) {
					state = DeviceState.OFF;
				}
			}
		} catch (IllegalArgumentException ex) {
			AppLog.log("state refresher", ex);
		}
		listener.updateState(state, false, 0);
		if (scheduler != null) {
			scheduler.scheduleRefresh(listener.getSerial());
		}
	}
}
