/*
 * An AlertDialog that handles its own OK button, so OK calls the listener's onDialogConfirm while
 * Cancel, having no handler, only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.milator.R;

/**
 * A message with OK and Cancel; OK tells the listener.
 */
public class SingleMessageDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private DialogListener listener;

	public SingleMessageDialog(final Context context, final String message) {
		super(context);
		setMessage(message);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setListener(final DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A listener is optional; with none set, OK just closes the dialog.
		if (listener != null) {
			listener.onDialogConfirm();
		}
	}
}
