package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.milator.R;

/**
 * Asks for a device's new name and hands it to the listener.
 */
public class RenameDialog extends MessageNotifier implements DialogInterface.OnClickListener {

	private final EditText input;

	public RenameDialog(final Context context) {
		super(context);
		input = new EditText(context);
		setTitle(R.string.rename_title);
		setView(input);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		notifyListener(input.getText().toString());
	}
}
