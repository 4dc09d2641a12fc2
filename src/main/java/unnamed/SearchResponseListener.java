package unnamed;

import ru.elrivik.upnpstack.upnp.ssdp.SSDPPacket;

/**
 * Listener for SSDP search responses.
 */
public interface SearchResponseListener {

	/**
	 * Invoked for each search response whose device is known to the control point.
	 * 
	 * @param packet response packet
	 */
	void onSearchResponse(SSDPPacket packet);
}
