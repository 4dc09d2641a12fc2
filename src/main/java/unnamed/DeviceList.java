package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.upnp.Device;

/**
 * Colleciton of {@link Device} objects.
 */
public class DeviceList extends Vector {

	/**
	 * 
	 * Returns {@code Device} from list with specified index.
	 * @param i index
	 * @return Device
	 */
	public Device getDevice(int i) {
		// Throws for a bad index, or ClassCastException if a non-Device was added.
		return (Device) get(i);
	}
}
