/*
 * List adapter for scanned WifiNetwork entries that shows the SSID, security text and a signal
 * strength icon for each row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milator.R;

public class WifiListAdapter extends ArrayAdapter<WifiNetwork> {

	private final LayoutInflater inflater;

	public WifiListAdapter(final Context context) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}

	private void setSignalIcon(final int signal, final ImageView icon) {
		// Groups the signal by tens through integer division: 10–29 is weak, 30–59 medium, 60–79
		// strong and 80–109 full. Anything else, such as 9, 110 or a negative value, shows no
		// signal. For example, 45 / 10 = 4 gives medium.
		switch (signal / 10) {
		case 1:
		case 2:
			icon.setImageResource(R.drawable.network_weak);
			break;
		case 3:
		case 4:
		case 5:
			icon.setImageResource(R.drawable.network_medium);
			break;
		case 6:
		case 7:
			icon.setImageResource(R.drawable.network_strong);
			break;
		case 8:
		case 9:
		case 10:
			icon.setImageResource(R.drawable.network_full);
			break;
		default:
			icon.setImageResource(R.drawable.network_no_signal);
			break;
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final WifiNetwork wifi = getItem(position);
		// Reuses a recycled row view when one is given and inflates a new one only otherwise.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wifi, null);
		}
		((TextView) convertView.findViewById(R.id.ssid)).setText(wifi.getSsid());
		((TextView) convertView.findViewById(R.id.sequrity)).setText(wifi.getSecurity());
		setSignalIcon(wifi.getSignal(), (ImageView) convertView.findViewById(R.id.signal_icon));
		return convertView;
	}
}
