package unnamed;

import android.content.Context;

import com.milator.R;

/**
 * Asks for a device's new name and hands it to the listener.
 */
public class RenameDialog extends MessageNotifier {

	public RenameDialog(final Context context) {
		super(context);
		setTitle(R.string.rename_title);
	}
}
