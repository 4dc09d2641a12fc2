/*
 * List adapter that shows one row per DeviceItem with a name, type, icon and on/off toggle. Toggle
 * clicks go through ToggleClickListener to the shared DeviceController. Replies come back through
 * the update methods, which find the item by id, change it in place and redraw. Rows whose state
 * is UNKNOWN are shown disabled and covered by the item_disabler view.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milator.R;
import com.milator.services.device.executor.local.state.DeviceState;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {

	private final LayoutInflater inflater;
	/**
	 * Package-visible so that ToggleClickListener can request device state through it.
	 */
	final DeviceController controller;

	public DeviceListAdapter(final Context context, final DeviceController controller) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
		this.controller = controller;
	}

	/**
	 * Sets the toggle and the item_disabler sibling found in the toggle's parent. ON and OFF hide
	 * the overlay, while UNKNOWN unchecks the toggle and shows the overlay. state must be
	 * non-null, because a switch on null throws.
	 */
	void updateToggle(final ToggleButton toggle, final DeviceState state) {
		final View disabler = ((View) toggle.getParent()).findViewById(R.id.item_disabler);
		switch (state) {
		case ON:
			toggle.setChecked(true);
			disabler.setVisibility(View.GONE);
			break;
		case OFF:
			toggle.setChecked(false);
			disabler.setVisibility(View.GONE);
			break;
		case UNKNOWN:
			toggle.setChecked(false);
			disabler.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Searches the items one by one for the id. Only the first match is changed and redrawn, and
	 * an unknown id does nothing. The other update methods follow the same pattern.
	 */
	public void markUpdating(final String resp) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId().equals(resp)) {
				getItem(i).setUpdating(true);
				this.notifyDataSetChanged();
				return;
			}
		}
	}

	public void updateState(String id, final DeviceState resp) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId().equals(id)) {
				getItem(i).setState(resp);
				this.notifyDataSetChanged();
				return;
			}
		}
	}

	public void updateMacAddress(final String id, final String resp) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId().equals(id)) {
				getItem(i).setMacAddress(resp);
				this.notifyDataSetChanged();
				return;
			}
		}
	}

	public void updateFirmware(final String id, final String resp) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId().equals(id)) {
				getItem(i).setFirmware(resp);
				this.notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_control, null);
		}
		final DeviceItem device = getItem(position);
		final TextView name = (TextView) convertView.findViewById(R.id.device_name);
		name.setText(device.getName());
		((TextView) convertView.findViewById(R.id.device_type)).setText(device.getType().getDeviceDescription());
		((ImageView) convertView.findViewById(R.id.device_icon)).setBackgroundResource(device.getType()
				.getDeviceItemIcon());

		ToggleButton toggle = ((ToggleButton) convertView.findViewById(R.id.device_state));
		// The tag carries the row's current item, so a recycled view's listener acts on the device
		// now shown, not the one the view was first bound to.
		toggle.setTag(device);
		toggle.setOnClickListener(new ToggleClickListener(this));
		updateToggle(toggle, device.getState());
		return convertView;
	}

	@Override
	public boolean isEnabled(final int position) {
		// UNKNOWN rows are not clickable until updateState delivers a new state.
		return getItem(position).getState() == DeviceState.UNKNOWN ? false : true;
	}
}
