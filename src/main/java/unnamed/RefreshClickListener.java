package unnamed;

import android.view.View;

import com.milator.fragment.DeviceControlFragment;
import com.milator.services.device.command.MessageType;

/**
 * The control screen's refresh button: forgets the devices and searches again.
 */
public class RefreshClickListener implements View.OnClickListener {

	private final DeviceControlFragment fragment;

	public RefreshClickListener(DeviceControlFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.sendRequest(new DeviceRequest(MessageType.REQUEST_FORSE_SEARCH));
	}
}
