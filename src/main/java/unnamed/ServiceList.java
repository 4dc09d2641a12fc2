package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.upnp.Service;

/**
 * 
 * Colleciton of {@link Service} objects.
 */
public class ServiceList extends Vector {

	/**
	 * 
	 * Returns {@code Service} from list with specified index.
	 * @param i index
	 * @return Service
	 */	
	public Service getService(int i) {
		Object service = null;
		try {
			// An out-of-range index yields null instead of throwing; a wrong element type still
			// throws.
			service = get(i);
		}
		catch (Exception ex) {}
		return (Service) service;
	}
}
