/*
 * Singleton for device identity, Wi-Fi queries and request signing. signRequest sets the XML
 * content type and an Authorization header. That header holds an HMAC-SHA1 over the device id and
 * an expiry time, keyed with the smart key from HomeSettings. The Wi-Fi helpers read the SSID of
 * the current connection.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.milator.AirWemoApplication;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpRequest;

public final class NetworkHelper {

	private static NetworkHelper instance;
	private final Context context;
	private final WifiManager wifiManager;

	private NetworkHelper() {
		context = AirWemoApplication.getInstance();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static NetworkHelper getInstance() {
		synchronized (NetworkHelper.class) {
			if (instance == null) instance = new NetworkHelper();
		}

		return instance;
	}

	private String buildAuthHeader(String smartKey) {

		// Expiry is the current Unix time in seconds plus 200; at 1000 seconds, for example, t is
		// 1200. The signed text is the device id, two newlines, then t.
		long t = System.currentTimeMillis() / 1000 + 200;
		String deviceId = getDeviceId();
		String data = deviceId + "\n" + "\n" + t;
		String result = null;

		try {
			Mac m = Mac.getInstance("HmacSHA1");
			SecretKeySpec secretKeySpec = new SecretKeySpec(smartKey.getBytes(), m.getAlgorithm());
			m.init(secretKeySpec);

			byte[] digest = m.doFinal(data.getBytes());			
			// The header is "SDU " followed by the device id, the Base64 digest and t, joined by
			// colons; trim removes the trailing line break that Base64.DEFAULT adds. If any step
			// throws, the result stays null.
			result = "SDU " + deviceId + ":" + new String(Base64.encode(digest, Base64.DEFAULT)).trim() + ":" + t;

		} catch (Exception e) {
		}

		return result;
	}
	
	public void signRequest(HttpRequest request) {
		request.setHeader("Content-type", "application/xml");
		request.setHeader("Authorization", buildAuthHeader(HomeSettings.getInstance().getSmartKey()));
	}
	
    public String getDeviceId() {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefers the telephony device id and falls back to the secure Android ID when that id is
        // null or no telephony service exists.
        if (tm != null && tm.getDeviceId() != null) {
            return tm.getDeviceId();
        } else {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
	
	public boolean isConnectedToWemo() {
		boolean result = false;
        
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Matches any SSID that contains the fixed marker substring. Surrounding quotes in the
        // SSID do not affect the contains test.
        if ((ssid != null) && (ssid.contains("WeMo."))) {
        	result = true;
        }
        
        return result;
	}
    
    public String getCurrentSsid() {
        return wifiManager.getConnectionInfo().getSSID();
    }
	
}
