/*
 * Asks the device for its firmware version and hands the extracted version, or null on any
 * failure, to the listener.
 */
package unnamed;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

public class FirmwareVersionReader extends DeviceTask {

	private final LocalDevice listener;

	public FirmwareVersionReader(final Device device, final LocalDevice listener) {
		super(device);
		this.listener = listener;
	}

	private void reportFirmwareVersion(final String version) {
		listener.handleFirmwareResponse(version);
	}

	@Override
    public void run() {
		String version = null;
		try {
			final Action action = getAction("urn:Belkin:serviceId:firmwareupdate1", "GetFirmwareVersion");
			if (action.postControlAction()) {
				// Keeps the text from the fixed prefix through the last following ".PVT"; a value
				// without that shape stays unchanged.
				version = action.getArgumentValue("FirmwareVersion").replaceAll(".*(WeMo_WW_.*\\.PVT).*", "$1");
			}
		} catch (IllegalArgumentException ex) {
			AppLog.log("firmware getter", ex);
		}
		reportFirmwareVersion(version);
	}
}
