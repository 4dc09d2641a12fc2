/*
 * Client-side Handler that turns incoming service messages with a known MessageType into
 * DeviceMessage objects. It passes each one to the current DeviceResponseHandler, if one is set.
 * Other codes go to Handler's default handling.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.milator.services.device.command.MessageType;

public class ResponseHandler extends Handler {

	private DeviceResponseHandler listener;

	private void dispatchResponse(final DeviceMessage response) {
		if (listener != null) {
			listener.send(response);
		}
	}

	public void setListener(final DeviceResponseHandler listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (MessageType.byType(msg.what) != null) {
			dispatchResponse(MessageConverter.toResponse(msg));
		} else {
			super.handleMessage(msg);
		}
	}

}
