/*
 * Toggle click handler: asks the controller for the device's state and marks the row UNKNOWN,
 * which disables it until updateState brings a new value.
 */
package unnamed;

import android.view.View;
import android.widget.ToggleButton;

import com.milator.services.device.executor.local.state.DeviceState;

class ToggleClickListener implements View.OnClickListener {

	final DeviceListAdapter adapter;

	ToggleClickListener(DeviceListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		final DeviceItem device = (DeviceItem) view.getTag();
		adapter.controller.requestDeviceState(device.getId());
		// Changing the item, not just the view, keeps the state across redraws and makes isEnabled
		// false for that row.
		device.setState(DeviceState.UNKNOWN);
		adapter.updateToggle((ToggleButton) view, DeviceState.UNKNOWN);
	}
}
