package unnamed;

import ru.elrivik.upnpstack.xml.Node;

/**
 * Answer to a {@link SoapRequest}. Successful when the device answered 200 with a SOAP body.
 */
public class SoapResponse {

	private final Node bodyNode;

	/**
	 * @param envelope parsed envelope of a 200 answer, or null for a failed call
	 */
	public SoapResponse(Node envelope) {
		bodyNode = (envelope == null) ? null : envelope.getNodeList().findNodeEndingWith("Body");
	}

	public boolean isSuccessful() {
		return bodyNode != null;
	}

	/**
	 * Returns the SOAP Body element; its first child is the action's response element. Null when
	 * not successful.
	 */
	public Node getBodyNode() {
		return bodyNode;
	}
}
