package unnamed;

/**
 * Thrown when an XML document cannot be read or is not well formed.
 */
public class XmlParseException extends Exception {

	public XmlParseException(Throwable cause) {
		super(cause);
	}
}
