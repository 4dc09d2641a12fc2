/*
 * Reads the device's meta information with a raw SOAP request and reports the text before its
 * first "|" to the listener, or null on failure.
 */
package unnamed;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

public class MacAddressReader extends DeviceTask {

	private final LocalDevice listener;

	public MacAddressReader(final Device device, final LocalDevice listener) {
		super(device);
		this.listener = listener;
	}

	private void reportMacAddress(final String macAddress) {
		listener.handleMacResponse(macAddress);
	}

	@Override
    public void run() {
		String macAddress = null;
		try {
			final Action action = getAction("urn:Belkin:serviceId:metainfo1", "GetMetaInfo");
			final SoapRequest request = new SoapRequest();
			request.prepare(action, action.getInputArgumentList());
			final SoapResponse response = request.send();
			if (response.isSuccessful()) {
				// e.g. MetaInfo "A1B2|C3|D4" gives "A1B2"; text without "|" is kept whole.
				macAddress = response.getBodyNode().getNode(0).getNode("MetaInfo").
					getValue().split("\\|")[0];
			}
		} catch (IllegalArgumentException ex) {
			// A missing service or action is logged, and null is reported.
			AppLog.log("mac updater", ex);
		}

		reportMacAddress(macAddress);
	}
}
