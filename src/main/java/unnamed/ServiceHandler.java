/*
 * Service-side Handler that links client messages to DeviceController2. Messages with a known
 * MessageType become DeviceRequests for the controller. The controller's responses come back
 * through send, which broadcasts each one to every registered client Messenger. Clients join and
 * leave with the 1001 and -1001 codes that MessengerClient sends.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.milator.services.device.command.MessageType;

public class ServiceHandler extends Handler implements DeviceResponseHandler {

	private final DeviceController2 requestHandler;
	private final MessengerBroadcaster broadcaster = new MessengerBroadcaster();

	public ServiceHandler(final DeviceController2 requestHandler) {
		this.requestHandler = requestHandler;
		// Registers this handler as the controller's listener, so that responses flow to send.
		this.requestHandler.setListener(this);
	}

	private void handleRequest(final DeviceRequest request) {
		requestHandler.handleRequest(request);
	}

	@Override
	public void handleMessage(final Message msg) {
		// The type lookup runs first, so the register codes are reached only when no MessageType
		// matches them.
		if (MessageType.byType(msg.what) != null) {
			handleRequest(MessageConverter.toRequest(msg));
		} else {
			// 1001 registers a client messenger, -1001 unregisters it
			switch (msg.what) {
			case 1001:
				broadcaster.addMessenger(msg.replyTo);
				break;
			case -1001:
				broadcaster.removeMessenger(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	@Override
	public void send(final DeviceMessage response) {
		final Message message = MessageConverter.toMessage(response);
		broadcaster.broadcast(message);
	}


}
