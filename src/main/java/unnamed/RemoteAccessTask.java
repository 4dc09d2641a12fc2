/*
 * Registers the phone for remote access with the device and, when the device grants it, stores the
 * returned home id and key with the current SSID in HomeSettings. It then runs a remote search and
 * sends the outcome through the sender.
 */
package unnamed;

import android.os.Build;

import com.milator.R;
import com.milator.services.device.command.MessageType;

import java.util.Date;
import java.util.TimeZone;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

public class RemoteAccessTask extends DeviceTask {

	private final DeviceResponseHandler sender;

	private final DeviceListener stateListener;

	public RemoteAccessTask(final Device device, final DeviceResponseHandler sender,
							final DeviceListener stateListener) {
		super(device);
		this.sender = sender;
		this.stateListener = stateListener;
	}

	@Override
	public void run() {
		// Not caught here: a missing service or action propagates out of run without a reply.
		final Action action = getAction("urn:Belkin:serviceId:remoteaccess1", "RemoteAccess");
		action.setArgumentValue("DeviceId", NetworkHelper.getInstance().getDeviceId());
		action.setArgumentValue("DeviceName", Build.DEVICE);
		// dst is "1" when the default time zone is in daylight saving time now, otherwise "0".
		final boolean summertime = TimeZone.getDefault().inDaylightTime(new Date(System.currentTimeMillis()));
		if (summertime) {
			action.setArgumentValue("dst", "1");
		} else {
			action.setArgumentValue("dst", "0");
		}

		final SoapRequest request = new SoapRequest();
		request.prepare(action, action.getInputArgumentList());
		final SoapResponse response = request.send();

		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_REMOTE_ACCESS);
		// The result reflects only the transport; a successful reply whose statusCode is not "S"
		// still carries true, along with the remote-access error message.
		message.setResult(response.isSuccessful());
		if (response.isSuccessful() &&
			"S".equals(response.getBodyNode().getNode(0).getNode("statusCode").getValue())) {
			final HomeSettings settings = HomeSettings.getInstance();
			settings.setHomeId(response.getBodyNode().getNode(0).getNode("homeId").getValue());
			settings.setSmartKey(response.getBodyNode().getNode(0).getNode("smartprivateKey").getValue());
			settings.setHomeSsid(NetworkHelper.getInstance().getCurrentSsid());
			// Runs synchronously on this thread, so the reply is sent only after the search
			// returns.
			new RemoteSearchTask(stateListener).run();
			message.putString("key_device_id", getDevice().getSerialNumber());
			message.putString("remote_state", "true");
		} else {
			message.setOperationMessage(R.string.error_remote_access);
		}

		sender.send(message);
	}
}
