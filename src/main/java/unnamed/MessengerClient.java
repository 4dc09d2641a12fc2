/*
 * Client-side sender that wraps the service binder in a Messenger. register and unregister send
 * the codes that ServiceHandler uses to add or remove a reply Messenger.
 */
package unnamed;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessengerClient {

	private final Messenger messenger;

	public MessengerClient(final IBinder target) {
		messenger = new Messenger(target);
	}

	/**
	 * A RemoteException is logged and swallowed, so a send to a dead service is lost and the
	 * caller is not told.
	 */
	public void send(final Message msg) {
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			AppLog.log("DeviceMessage sender", e);
		}
	}

	public void register(final Messenger messenger) {
		// 1001 pairs with ServiceHandler's add case, and replyTo carries the client's Messenger.
		final Message msg = MessageFactory.obtain(1001);
		msg.replyTo = messenger;
		send(msg);
	}

	public void unregister(final Messenger messenger) {
		final Message msg = MessageFactory.obtain(-1001);
		msg.replyTo = messenger;
		send(msg);
	}
}
