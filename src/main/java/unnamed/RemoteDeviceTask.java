package unnamed;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * Base abstract class for tasks that perform remote operations.
 */
public abstract class RemoteDeviceTask implements Runnable {

    /**
     * Template for server requests: subclasses supply the body and consume the response. Each task
     * owns its own HTTP client.
     */
    private final RemoteDevice device;
	private final DeviceCallbacks callback;
    private final HttpClient httpClient;
    
    public RemoteDeviceTask(RemoteDevice device, DeviceCallbacks callback) {
        this.device = device;
		this.callback = callback;
        this.httpClient = new DefaultHttpClient();
    }

	protected RemoteDevice getDevice() {
        return device;
    }
    
	protected DeviceCallbacks getCallback() {
		return callback;
	}
    
    /**
     * Creates XML body request message    
     *     
     * @return XML body request message
     */
    protected abstract String buildRequestBody();
    
    /**
     * Forwards device response    
     *     
     * @param response HTTP response that contains state of the device after the operation
     */
    protected abstract void handleResponse(HttpResponse response);    
    
    public void run() {
        HttpPost request = new HttpPost("https://api.xbcs.net:8443/apis/http/plugin/message/");
        
        // buildRequestBody must not return null; getBytes uses the platform default charset.
        String xml = buildRequestBody();            
        ByteArrayEntity bae = new ByteArrayEntity(xml.getBytes());
        request.setEntity(bae);
        
        // Must run before execute, since it adds the Authorization header.
        NetworkHelper.getInstance().signRequest(request);
        
        try {
            HttpResponse response = httpClient.execute(request);
            handleResponse(response);            
        } catch (Exception e) {
            AppLog.log("AbstractRemoteDeviceTask", e);
        }        
    }

}
