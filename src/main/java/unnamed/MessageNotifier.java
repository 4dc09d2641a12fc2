/*
 * Text-input alert dialog: OK passes the typed text to an optional MessageListener, and Cancel
 * only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.milator.R;

/**
 * A dialog with a text field; OK hands the text typed to the listener.
 */
public class MessageNotifier extends AlertDialog implements DialogInterface.OnClickListener {

	private MessageListener listener;
	private final EditText input;

	public MessageNotifier(final Context context) {
		super(context);
		input = new EditText(context);
		setView(input);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		// A null listener on Cancel leaves AlertDialog's default behaviour, which dismisses the
		// dialog without calling onClick.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	protected EditText getInput() {
		return input;
	}

	public void setListener(final MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	protected void notifyListener(final String message) {
		if (listener != null) {
			listener.onInput(message);
		}
	}

	/**
	 * Registered only for the OK button, so only OK delivers text.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		notifyListener(input.getText().toString());
	}
}
