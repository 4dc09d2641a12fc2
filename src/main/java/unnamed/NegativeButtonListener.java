package unnamed;

import android.content.DialogInterface;

import com.milator.dialogs.dialogfragments.NeedConnectionFDialog;

/**
 * The no-connection dialog can't be cancelled, so its button closes the app (MainActivity.finish
 * also stops the service).
 */
public class NegativeButtonListener implements DialogInterface.OnClickListener {

	private final NeedConnectionFDialog fragment;
	private final NoConnectionDialog dialog;

	public NegativeButtonListener(final NeedConnectionFDialog fragment, final NoConnectionDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		dialog.dismiss();
		fragment.getActivity().finish();
	}
}
