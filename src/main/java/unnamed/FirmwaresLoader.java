/*
 * Downloads a text list of firmware entries over HTTP and passes a map of FirmwareInfo keyed by
 * firmware type to its listener. The listener is called after the request even when it fails, in
 * which case it gets an empty or partial map. A non-200 status also yields an empty map.
 */
package unnamed;

import com.milator.utils.DeviceType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FirmwaresLoader implements Runnable {

	private final FirmwaresListener listener;

	private final HttpClient client;

	public FirmwaresLoader(final FirmwaresListener listener) {
		this.listener = listener;
		client = new DefaultHttpClient();
	}

	@Override
	public void run() {
		final Map firmwares = new HashMap();
		final HttpGet request = new HttpGet("https://fw.xbcs.net/wemo/NewFirmware.txt");
		try {
			final HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
				String line = reader.readLine();
				// Each line naming a known firmware type is followed by three lines: version,
				// signature and URL; other lines are skipped one at a time.
				while (line != null) {
					final DeviceType type = DeviceType.byFirmType(line);
					if (type != null) {
						final FirmwareInfo info = new FirmwareInfo();
						info.setVersion(reader.readLine());
						info.setSignature(reader.readLine());
						info.setUrl(reader.readLine());
						firmwares.put(type.getFirmwareType(), info);
					}
					line = reader.readLine();
				}
			}
		} catch (Exception e) {
			AppLog.log("Firmwares Loader", e);
		}

		listener.onFirmwaresLoaded(firmwares);
	}
}
