/*
 * Sends a signed HTTPS POST asking the cloud service to make one remote device download firmware
 * from a given URL with a given signature, then reports the outcome to the callback. The XML body
 * wraps the inner upgrade command in a CDATA block addressed by plugin ID and MAC address. run
 * blocks until the network call returns or fails.
 */
package unnamed;

import com.milator.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FirmwareUpdateTask implements Runnable {

	private final RemoteDevice device;
	private final DeviceCallbacks callback;
	private final String signature;
	private final String firmwareUrl;
	
	private final HttpClient httpClient;
	
	public FirmwareUpdateTask(RemoteDevice device, DeviceCallbacks callback, String signature, String firmwareUrl) {
		this.device = device;
		this.callback = callback;		
		this.signature = signature;
		this.firmwareUrl = firmwareUrl;
		
	    httpClient = new DefaultHttpClient();
	}	
	
    /**
     * The recipient is the plugin ID, and the MAC address appears twice: once in the envelope and
     * once in the inner command. The download start time is fixed at zero.
     */
    private String buildRequestBody() {
        return String.format(
            "<plugins>" +
            "  <plugin>" +
            "  <recipientId>%s</recipientId>" +
            "  <macAddress>%s</macAddress>" +
            "  <content>" + 
            "<![CDATA[<upgradeFwVersion>" +
            "  <plugin>" +
            "  <downloadStartTime>0</downloadStartTime>" +
            "  <signature>%s</signature>" +
            "  <firmwareDownloadUrl>%s</firmwareDownloadUrl>" +    
            "  <macAddress>%s</macAddress>" +
            "  </plugin>" +
            "</upgradeFwVersion>]]>" +
            "  </content>" +
            "  </plugin>" +
            "</plugins>"            
            , device.getPluginId()
            , device.getMacAddress()
            , signature
            , firmwareUrl
            , device.getMacAddress());
    }	
	
	public void run() {
        String url = "https://api.xbcs.net:8443/apis/http/plugin/upgradeFwVersion";
        HttpPost request = new HttpPost(url);
        
        String xml = buildRequestBody();            
        // getBytes uses the platform default charset.
        ByteArrayEntity bae = new ByteArrayEntity(xml.getBytes());
        request.setEntity(bae);
        
        // Sets the XML content type and the time-limited Authorization header built from the
        // stored smart key.
        NetworkHelper.getInstance().signRequest(request);
        
        boolean success = false;
		// The same error resource id is passed to the callback whether or not the call succeeded.
		// Only a 200 status counts as success, and any exception leaves success false.
		int error = R.string.error_http_status_error;

		try {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			}
		}
		catch (Exception e) {
			AppLog.log("Firm update task", e);
		}

		callback.updateFirmware(success, error);
	}
}
