/*
 * Remote task that asks the cloud to rename a device and reports whether the name returned by the
 * device matches the requested one. The response check may replace the requested name with the
 * returned one. The message forwarded to the callback then carries the name the device reported.
 */
package unnamed;

import com.milator.R;
import com.milator.services.device.command.MessageType;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import ru.elrivik.upnpstack.xml.Node;

public class RenameTask extends RemoteDeviceTask {

	private String friendlyName;
	private int errorCode;
	
	public RenameTask(RemoteDevice device, String name, DeviceCallbacks callback) {
		super(device, callback);
		friendlyName = name;
	}

	/**
	 * Returns true only for a 200 response whose plugin node has a friendlyName equal to the
	 * requested name. On a mismatch the field takes the returned value. A parse error or mismatch
	 * sets the offline-device error, and any other HTTP status sets the status error.
	 */
	private boolean isNameUpdated(HttpResponse response) {

		boolean result = false;
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			XmlParser p = new XmlParser();
			Node n = null;
			try {
				n = p.parse(response.getEntity().getContent());
				
				Node node = n.getNode("plugin");
				String returnedName = node.getNodeValue("friendlyName");
				
				if (friendlyName.equals(returnedName)) result = true;
				else friendlyName = returnedName;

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
        
        // Plugin id and MAC address each appear twice: once in the envelope and once in the inner
        // rename command.
        return String.format(
                "<plugins>" +
                "  <plugin>" +
                "  <recipientId>%s</recipientId>" +
                "  <macAddress>%s</macAddress>" +
                "  <content>" + 
                "<![CDATA[<changeFriendlyName>" +
                "  <plugin>" +
                "  <pluginId>%s</pluginId>" +
                "  <macAddress>%s</macAddress>" +
                "  <friendlyName>%s</friendlyName>" +
                "  </plugin>" + 
                "</changeFriendlyName>]]>" + 
                "  </content>" +
                "  </plugin>" +
                "</plugins>"
                , device.getPluginId()
                , device.getMacAddress()
                , device.getPluginId()
                , device.getMacAddress()
                , friendlyName);
        
	}

	@Override
	protected void handleResponse(HttpResponse response) {
		DeviceMessage message = new DeviceMessage(MessageType.REQUEST_SET_NAME);
		// isNameUpdated must run before the error code and name are read, because it sets both. On
		// success, errorCode keeps its default of 0.
		message.setResult(isNameUpdated(response));
		message.setOperationMessage(errorCode);
		message.putString("key_device_id", getDevice().getSerialNumber());
		message.putString("key_device_name", friendlyName);        
		getCallback().forwardResponse(friendlyName, message);
	}

}
