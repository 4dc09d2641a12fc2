/*
 * When clicked, opens a SingleMessageFDialog whose argument bundle carries the message resource
 * and this fragment's tag.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.milator.R;
import com.milator.dialogs.dialogfragments.SingleMessageFDialog;
import com.milator.fragment.DeviceControlFragment;

/**
 * Asks for confirmation before remote access is turned off; the fragment hears the answer.
 */
public class DisableRemoteClickListener implements View.OnClickListener {

	private final DeviceControlFragment fragment;

	public DisableRemoteClickListener(DeviceControlFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		SingleMessageFDialog dialog = new SingleMessageFDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("message_id_key", R.string.message_disable_remote_access);
		// Only the fragment's tag goes into the Bundle; the dialog gets no other reference to the
		// fragment that hears the confirmation.
		bundle.putString("fragment_tag", fragment.getTag());
		dialog.setArguments(bundle);
		dialog.show(fragment.getActivity().getSupportFragmentManager());
	}
}
