/*
 * Converts between android Messages and DeviceRequest or DeviceMessage in both directions. The
 * MessageType's numeric code travels as what, and the arguments travel as the data Bundle.
 */
package unnamed;

import android.os.Message;

import com.milator.services.device.command.MessageType;

public final class MessageConverter {

	public static DeviceRequest toRequest(final Message msg) {
		// The Message's Bundle is reused, not copied.
		return new DeviceRequest(MessageType.byType(msg.what), msg.getData());
	}

	public static Message toMessage(final DeviceRequest request) {
		// Obtained with no target Handler, because the Messenger it is sent through supplies the
		// destination.
		final Message message = Message.obtain(null, request.getType().getType());
		message.setData(request.getData());
		return message;
	}

	public static Message toMessage(final DeviceMessage msg) {
		final Message message = Message.obtain(null, msg.getType().getType());
		message.setData(msg.getBundle());
		return message;
	}

	public static DeviceMessage toResponse(final Message msg) {
		return new DeviceMessage(MessageType.byType(msg.what), msg.getData());
	}
}
