package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class MessageNotifier extends AlertDialog {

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
			listener.onInput(message);
		}
	}
}
