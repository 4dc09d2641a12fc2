/*
 * Fixed list of settings rows for one DeviceItem: titles come from the settings_titles array, and
 * bindRow fills each row's subtitle. Row 0 is the name, 1 the on/off state, 2 the id, 3 the MAC
 * address, 4 remote access and 5 firmware. The constructor reads availability and formats the
 * remote access strings once. Later network changes are not reflected until a new adapter is
 * built.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milator.R;
import com.milator.services.device.executor.local.state.DeviceState;

public class SettingsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] titles;
	private final boolean unavailable;
	private DeviceItem device;
	private final String remoteEnabledText;
	private final String remoteEnableText;

	public SettingsAdapter(Context context, DeviceItem device) {
		this.device = device;
		// Read once here; rows 4 and 5 show unavailable and are disabled whenever this is true.
		unavailable = NetworkHelper.getInstance().isConnectedToWemo();
		inflater = LayoutInflater.from(context);
		titles = context.getResources().getStringArray(R.array.settings_titles);
		// Formatted with the home SSID at construction time.
		remoteEnabledText = context.getString(R.string.remote_access_enabled, HomeSettings.getInstance()
				.getHomeSsid());
		remoteEnableText = context.getString(R.string.remote_access_enable);
	}

	private void bindRow(final int row, final TextView view) {
		// Positions above 5 get no subtitle text from here.
		switch (row) {
		case 0:
			view.setText(device.getName());
			break;
		case 1:
			bindState(view);
			break;
		case 2:
			view.setText(device.getId());
			break;
		case 3:
			view.setText(device.getMacAddress());
			break;
		case 4:
			bindRemoteAccess(view);
			break;
		case 5:
			bindFirmware(view);
			break;
		}
	}

	private void bindState(TextView view) {
		if (device.getState() == DeviceState.ON) {
			view.setText(R.string.enabled);
		} else if (device.getState() == DeviceState.OFF) {
			view.setText(R.string.disabled);
		} else {
			view.setText(R.string.device_state_unknown);
		}
	}

	private void bindRemoteAccess(TextView view) {
		if (unavailable) {
			view.setText(R.string.unavailable);
		} else if (device.isRemoteAccess()) {
			view.setText(remoteEnabledText);
		} else {
			view.setText(remoteEnableText);
		}
	}

	private void bindFirmware(TextView view) {
		if (unavailable) {
			view.setText(R.string.unavailable);
		} else if (device.isUpdating()) {
			view.setText(R.string.updating_firm);
		} else {
			view.setText(device.getFirmware());
		}
	}

	public void setDevice(DeviceItem device) {
		this.device = device;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows are addressed by position, so no item object is returned.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_settings, null);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(titles[position]);
		bindRow(position, (TextView) convertView.findViewById(R.id.subtitle));
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows 0 and 1 are always enabled. Row 4 is enabled only when available and remote access
		// is off, and row 5 only when available. For example, with unavailable false and remote
		// access on, rows 0, 1 and 5 are enabled.
		return position == 0 || (position == 4 && !unavailable && !device.isRemoteAccess()) || position == 1
				|| (position == 5 && !unavailable);
	}
}
