/*
 * Outgoing command to the device service: a MessageType plus a Bundle of arguments, which
 * MessageConverter turns into an android Message.
 */
package unnamed;

import android.os.Bundle;

import com.milator.services.device.command.MessageType;

public class DeviceRequest {

	private final MessageType type;
	private final Bundle data;

	public DeviceRequest(final MessageType type) {
		this.type = type;
		data = new Bundle();
	}

	/**
	 * The Bundle is kept as given, so putInt and putString write into the caller's Bundle.
	 */
	public DeviceRequest(final MessageType type, final Bundle data) {
		this.type = type;
		this.data = data;
	}

	public Bundle getData() {
		return data;
	}

	public void putInt(final String key, final int value) {
		data.putInt(key, value);
	}

	public void putString(final String key, final String value) {
		data.putString(key, value);
	}

	public MessageType getType() {
		return type;
	}
}
