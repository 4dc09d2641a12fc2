package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.milator.R;

/**
 * Asks for the password of the chosen home network and hands it to the listener.
 */
public class PasswordDialog extends MessageNotifier implements DialogInterface.OnClickListener {

	private final EditText input;

	public PasswordDialog(final Context context, final String ssid) {
		super(context);
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setTitle(context.getString(R.string.password_title, ssid));
		setView(input);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		notifyListener(input.getText().toString());
	}
}
