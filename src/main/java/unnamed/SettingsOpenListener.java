/*
 * Click handler that asks the activity to replace the current fragment with a
 * DeviceSettingsFragment for the device shown in the setup fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.milator.fragment.DeviceSettingsFragment;
import com.milator.fragment.DeviceSetupFragment;
import com.milator.fragment.command.FragmentAction;

public class SettingsOpenListener implements View.OnClickListener {

	final DeviceSetupFragment setupFragment;

	public SettingsOpenListener(DeviceSetupFragment setupFragment) {
		this.setupFragment = setupFragment;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = new FragmentTransaction(FragmentAction.REPLACE);
		Fragment f = new DeviceSettingsFragment();
		Bundle b = new Bundle();
		// The device travels as a Parcelable under "device" in the new fragment's arguments.
		b.putParcelable("device", DeviceSetupFragment.getDevice(setupFragment));
		f.setArguments(b);
		// Stored only if REPLACE accepts this key; otherwise putArgument drops it and the
		// transaction carries no fragment.
		ft.putArgument("key_fragment_id", f);
		setupFragment.getActivityListener().request(ft);
	}
}
