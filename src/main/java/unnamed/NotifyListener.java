package unnamed;

import ru.elrivik.upnpstack.upnp.ssdp.SSDPPacket;

/**
 * Listener for SSDP NOTIFY announcements (alive and byebye).
 */
public interface NotifyListener {

	/**
	 * Invoked for each announcement whose device is known to the control point.
	 * 
	 * @param packet NOTIFY packet
	 */
	void onNotify(SSDPPacket packet);
}
