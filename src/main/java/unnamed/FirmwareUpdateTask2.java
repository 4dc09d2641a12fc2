/*
 * Runs as a Runnable that sends the device's UpdateFirmware action with the given version, URL and
 * signature plus today's date. It then reports to the callback whether the device accepted the
 * action.
 */
package unnamed;

import com.milator.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

public class FirmwareUpdateTask2 extends DeviceTask {

	private final DeviceCallbacks callback;

	private final String version;

	private final String signature;

	private final String url;

	public FirmwareUpdateTask2(final Device device, final DeviceCallbacks callback, final String version,
							  final String signature, final String url) {
		super(device);
		this.callback = callback;
		this.version = version;
		this.signature = signature;
		this.url = url;
	}

    @Override
    public void run() {
        boolean result = false;
        try {
            final Action action = getAction("urn:Belkin:serviceId:firmwareupdate1", "UpdateFirmware");
            // The release date is today, formatted day/month/year in the default locale.
            action.setArgumentValue("ReleaseDate", new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).
                    format(new Date()));
            action.setArgumentValue("NewFirmwareVersion", version);
			action.setArgumentValue("URL", url);
            action.setArgumentValue("Signature", signature);
            if (action.postControlAction()) {
                result = true;
            }
        } catch (IllegalArgumentException ex) {
            // A missing service or action is logged and reported as failure instead of
            // propagating.
            AppLog.log("firmware updater", ex);
        }
		// The message id passed is the offline-device error whatever the result.
		callback.updateFirmware(result, R.string.error_offline_device);
    }
}
