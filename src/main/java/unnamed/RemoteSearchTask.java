/*
 * Fetches the home's device list from the cloud with a signed POST, turns each recognized device
 * entry into a RemoteDevice, and hands the collected list to the listener. When no home id is
 * stored nothing is fetched, but the listener is still called. After a network or parse failure,
 * the listener gets whatever was parsed before the failure. The list is a field, so running the
 * same task again adds to the earlier results.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.elrivik.upnpstack.xml.Node;

public class RemoteSearchTask implements Runnable {

	private final DeviceListener callback;
	private final List devices;
	private final HttpClient httpClient;

	public RemoteSearchTask(DeviceListener callback) {
		this.callback = callback;
		devices = new ArrayList();
		httpClient = new DefaultHttpClient();
	}

	private void parseDevices(HttpResponse response) {
		XmlParser parser = new XmlParser();

		Node n = null;
		try {
			n = parser.parse(response.getEntity().getContent());

			// Only direct children named device are read. Entries whose model code maps to no
			// known type are skipped.
			for (int i = 0; i < n.getNNodes(); i++) {
				Node child = n.getNode(i);

				if ("device".equals(child.getName())) {
					String code = child.getNodeValue("modelCode");
					DeviceType type = DeviceType.byModelCode(code);
					if (type != null) {
						RemoteDevice d = new RemoteDevice();
						d.setSerialNumber(child.getNodeValue("serialNumber"));
						d.setFriendlyName(child.getNodeValue("friendlyName"));
						d.setMacAddress(child.getNodeValue("macAddress"));
						d.setPluginId(child.getNodeValue("pluginId"));
						d.setFirmwareVersion(child.getNodeValue("firmwareVersion"));
						d.setDeviceType(DeviceType.byModelCode(child.getNodeValue("modelCode")));

						// Status "1" gives ON, "0" gives OFF, and anything else, including a
						// missing value, gives UNKNOWN.
						if ("1".equals(child.getNodeValue("status"))) d.setState(DeviceState.ON);
						else if ("0".equals(child.getNodeValue("status"))) d.setState(DeviceState.OFF);
						else d.setState(DeviceState.UNKNOWN);
						
						// Any upgrade status other than "4", including a missing one, marks an
						// upgrade as available.
						d.setUpgradeAvailable(!"4".equals(child.getNodeValue("fwUpgradeStatus")));
						
						devices.add(d);
					}
				}

			}

		} catch (IllegalStateException e) {
			AppLog.log("RemoteSearchTask", e);
		}
		catch (XmlParseException e) {
			AppLog.log("RemoteSearchTask", e);
		}
		catch (IOException e) {
			AppLog.log("RemoteSearchTask", e);
		}

	}

	public void run() {
		String id = HomeSettings.getInstance().getHomeId();
		
		if ((id != null) && (id.length() > 0)) {
			String url = "https://api.xbcs.net:8443/apis/http/device/homeDevices/" + id + "/remoteDataSynchronization";
			HttpPost request = new HttpPost(url);

			NetworkHelper.getInstance().signRequest(request);

			try {
				HttpResponse response = httpClient.execute(request);
				// Both 200 and 206 responses are parsed; any other status leaves the list as it
				// is.
				if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					|| (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)) {
					parseDevices(response);
				}
			}
			catch (ClientProtocolException e) {
				AppLog.log("RemoteSearchTask", e);
			}
			catch (IOException e) {
				AppLog.log("RemoteSearchTask", e);
			}
		}

		// Called on every run, even without a home id or after an error, so the listener always
		// receives a list.
		callback.onDevicesChanged(devices);
	}

}
