package unnamed;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that defines session, for any device-service communication.
 * Session is based on delivering user requests to the service, and receiving callbacks on
 * these events as well as with service notifications.
 * 
 */
public class DeviceSession {

	private final AtomicBoolean ready = new AtomicBoolean();
	private final ResponseHandler replyHandler = new ResponseHandler();
	// Used to receive messages from the Service.
	private final Messenger replyMessenger = new Messenger(replyHandler);
	private final Object lock = new Object();
	/**
	 * Sender to the connected service, null while disconnected.
	 */
	private MessengerClient client;

	/**
	 * Throws IllegalStateException when no client is open, which is before open or after
	 * disconnect.
	 */
	private void deliver(final DeviceRequest request) {
		ensureStarted();
		final Message msg = MessageConverter.toMessage(request);
		client.send(msg);
	}

	/**
	 * Ensures that session has been opened.
	 */
	private void ensureStarted() {
		if (client == null) {
			throw new IllegalStateException("You should call startMessagingSession() before request handling.");
		}
	}

	/**
	 * Closes the communication session.
	 */
	public void close() {
		// Unregisters the reply messenger but keeps client. Only disconnect clears it, so
		// isConnected stays true until then.
		ready.set(false);
		if (client != null) {
			client.unregister(replyMessenger);
		}
	}

	/**
	 * Used to deliver user requests to the device service. Should be called after service binding.
	 * 
	 * @param request request to be delivered to the service.
	 */
	public void sendRequest(final DeviceRequest request) {
		deliver(request);
	}

	/**
	 * Registers replyMessenger, so service responses reach replyHandler and its listener.
	 */
	public void open(final IBinder b) {
		client = new MessengerClient(b);
		client.register(replyMessenger);
		ready.set(true);
	}

	public void setResponseHandler(final DeviceResponseHandler listener) {
		synchronized (lock) {
			replyHandler.setListener(listener);
		}
	}

	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Later sendRequest calls throw until open runs again.
	 */
	public void disconnect() {
		client = null;
	}
}
