/*
 * Rebuilds DeviceItem objects from a Parcel through DeviceItem's Parcel constructor, and makes
 * DeviceItem arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for DeviceItem, like WifiNetworkCreator.
 */
final class DeviceItemCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new DeviceItem(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new DeviceItem[size];
	}
}
