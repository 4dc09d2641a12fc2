/*
 * Renames a device through its control action and forwards a REQUEST_SET_NAME result, with the
 * device serial and the requested name, through the callback.
 */
package unnamed;

import com.milator.R;
import com.milator.services.device.command.MessageType;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

public class FriendlyNameChanger extends DeviceTask {

    private final String name;

	private final DeviceCallbacks callback;

    public FriendlyNameChanger(final Device device, final DeviceCallbacks callback, final String name) {
        super(device);
        this.name = name;
		this.callback = callback;
    }

    private void sendResult(final boolean result, final int errorResId) {
		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_SET_NAME);
		message.setResult(result);
		message.setOperationMessage(errorResId);
		message.putString("key_device_id", getDevice().getSerialNumber());
		message.putString("key_device_name", name);
		// The callback gets the device's name at send time: the new name after success, the old
		// one after failure.
		callback.forwardResponse(getDevice().getFriendlyName(), message);
    }

    @Override
    public void run() {
        try {
            final Action action = getAction("urn:Belkin:service:basicevent:1", "ChangeFriendlyName");
            action.setArgumentValue("FriendlyName", name);
            if (action.postControlAction()) {
                // The local name changes only after the device confirmed the action, and before
                // the reply is built.
                getDevice().setFriendlyName(name);
                sendResult(true, 0);
            } else {
                sendResult(false, R.string.error_name_change);
            }
        } catch (IllegalArgumentException ex) {
            // A missing service or action is reported as an offline device.
            sendResult(false, R.string.error_offline_device);
        }
    }
}
