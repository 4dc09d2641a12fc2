/*
 * Remote task that asks the cloud to switch a device on or off and reports the resulting state to
 * the callback. The target state becomes the status text that the request sends and that the
 * response is checked against. A confirmed match reports the target state; anything else reports
 * UNKNOWN with an error resource id.
 */
package unnamed;

import com.milator.R;
import com.milator.services.device.executor.local.state.DeviceState;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import ru.elrivik.upnpstack.xml.Node;

public class StateChangeTask extends RemoteDeviceTask {

	private final DeviceState targetState;
	private final String expectedStatus;
	private int errorCode;
	
	public StateChangeTask(RemoteDevice device, DeviceState newState, DeviceCallbacks callback) {
		super(device, callback);
		
		targetState = newState;
		// Any target other than ON, including UNKNOWN, is sent as "0".
		expectedStatus = (targetState == DeviceState.ON) ? "1" : "0";
	}

	/**
	 * True only when a 200 response's plugin node carries the expected status. A parse failure or
	 * a different status sets the offline-device error, and any other HTTP status sets the status
	 * error.
	 */
	private boolean isStateApplied(HttpResponse response) {

		boolean result = false;
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			XmlParser p = new XmlParser();
			Node n = null;
			try {
				n = p.parse(response.getEntity().getContent());
				if (expectedStatus.equals(n.getNode("plugin").getNodeValue("status"))) {
					result = true;
				}

			} catch (Exception e) {
				AppLog.log("Remote state change", e);
			}

			if (!result) errorCode = R.string.error_offline_device;
		}
		else {
			errorCode = R.string.error_http_status_error;
		}
		
		return result;
	}	
	
    @Override
    protected String buildRequestBody() {
        RemoteDevice device = getDevice();
        
        // The event duration is sent empty, and the device's current friendly name is sent back in
        // the command.
        return String.format(
            "<plugins>" +
            "  <plugin>" +
            "  <recipientId>%s</recipientId>" +
            "  <macAddress>%s</macAddress>" +
            "  <content>" + 
            "<![CDATA[<pluginSetDeviceStatus>" +
            "  <plugin>" +
            "  <pluginId>%s</pluginId>" +
            "  <macAddress>%s</macAddress>" +
            "  <status>%s</status>" +
            "  <friendlyName>%s</friendlyName>" +
            "  <eventDuration></eventDuration>" +
            "  </plugin>" + 
            "</pluginSetDeviceStatus>]]>" + 
            " </content>" +
            "  </plugin>" +
            "</plugins>"
            , device.getPluginId()
            , device.getMacAddress()
            , device.getPluginId()
            , device.getMacAddress()
            , expectedStatus
            , device.getFriendlyName());
    }

    protected void handleResponse(HttpResponse response) {
    	// Java evaluates arguments left to right, so isStateApplied runs and sets errorCode before
    	// errorCode is read. On success, errorCode stays 0.
    	getCallback().updateState(isStateApplied(response) ? targetState : DeviceState.UNKNOWN, true, errorCode);
	}

}
