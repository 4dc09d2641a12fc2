package unnamed;

/**
 * Extracts the device UDN from an SSDP USN.
 */
public final class UdnParser {

	/**
	 * Returns the part before "::" (e.g. "uuid:Socket-1_0-221517K0101769" from
	 * "uuid:Socket-1_0-221517K0101769::upnp:rootdevice"), or the whole USN when it has none.
	 */
	public static String parse(String usn) {
		if (usn == null) {
			return null;
		}
		int end = usn.indexOf("::");
		return (end < 0) ? usn : usn.substring(0, end);
	}
}
