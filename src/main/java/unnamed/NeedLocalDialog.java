package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.milator.R;

/**
 * Says that the phone is not on the local network, with a button that turns this message off.
 */
public class NeedLocalDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public NeedLocalDialog(final Context context) {
		super(context);
		setMessage(context.getString(R.string.message_need_local));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.dont_show_again), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		HomeSettings.getInstance().setDontShowLocalDialog(true);
	}
}
