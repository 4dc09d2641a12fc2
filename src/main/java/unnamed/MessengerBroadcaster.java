package unnamed;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class MessengerBroadcaster {

	private final Object lock = new Object();
	private final List<Messenger> messengers = new ArrayList<Messenger>();

	public void broadcast(final Message msg) {
		synchronized (lock) {
			// Walks backwards so removing a dead client at i does not skip the next one. Each client
			// gets its own copy of the Message, as a Message can be queued only once.
			for (int i = messengers.size() - 1; i >= 0; i--) {
				try {
					messengers.get(i).send(Message.obtain(msg));
				} catch (RemoteException e) {
					// The client is dead.
					messengers.remove(i);
				}
			}
		}
	}

	public void addMessenger(final Messenger messenger) {
		synchronized (lock) {
			messengers.add(messenger);
		}
	}
	
	public void removeMessenger(final Messenger messenger) {
		synchronized (lock) {
			messengers.remove(messenger);
		}
	}
}
