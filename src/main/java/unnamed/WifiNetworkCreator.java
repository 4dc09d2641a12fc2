/*
 * Rebuilds WifiNetwork objects from a Parcel. The raw Creator methods delegate to typed helpers
 * that call WifiNetwork's Parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class WifiNetworkCreator implements Parcelable.Creator {
	public WifiNetwork readNetwork(Parcel source) {
		return new WifiNetwork(source);
	}

	public WifiNetwork[] createArray(int size) {
		return new WifiNetwork[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readNetwork(source);
	}

	@Override
	public Object[] newArray(int size) {
		// Returns a WifiNetwork[], so the array's runtime type is WifiNetwork.
		return createArray(size);
	}
}
