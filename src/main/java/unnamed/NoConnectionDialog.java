/*
 * An AlertDialog holding only the no-connection message; its single button is added afterwards
 * with setNegativeButton.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import com.milator.R;

/**
 * Says that there is no network connection.
 */
public class NoConnectionDialog extends AlertDialog {

	public NoConnectionDialog(final Context context) {
		super(context);
		setMessage(context.getString(R.string.message_no_connection));
	}

	public void setNegativeButton(final int textRes, final NegativeButtonListener listener) {
		// The label comes from the dialog's own context, so callers pass a string resource id.
		setButton(BUTTON_NEGATIVE, getContext().getString(textRes), listener);
	}
}
