package unnamed;

import android.content.Context;
import android.text.InputType;

import com.milator.R;

/**
 * Asks for the password of the chosen home network and hands it to the listener.
 */
public class PasswordDialog extends MessageNotifier {

	public PasswordDialog(final Context context, final String ssid) {
		super(context);
		getInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setTitle(context.getString(R.string.password_title, ssid));
	}
}
