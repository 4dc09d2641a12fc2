package unnamed;

import android.content.Context;

public class MessageNotifier extends ContextComponent {

	private MessageListener listener;

	public MessageNotifier(final Context context) {
		super(context);
	}

	public void setListener(final MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * The message is dropped when no listener is set. At most one listener is held.
	 */
	protected void notifyListener(final String message) {
		if (listener != null) {
			listener.onMessage(message);
		}
	}
}
