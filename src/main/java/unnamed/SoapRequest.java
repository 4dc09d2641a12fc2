package unnamed;

import java.io.IOException;

import ru.elrivik.upnpstack.http.HTTPRequest;
import ru.elrivik.upnpstack.http.HTTPResponse;
import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Argument;
import ru.elrivik.upnpstack.upnp.Service;
import ru.elrivik.upnpstack.upnp.UPnP;
import ru.elrivik.upnpstack.util.Debug;

/**
 * SOAP control request for an {@link Action}, posted to its service's control URL.
 */
public class SoapRequest {

	private String url;
	private String soapAction;
	private String body;

	/**
	 * Builds the envelope for the action with the given arguments and their current values.
	 * 
	 * @param action    action to invoke
	 * @param arguments arguments to send
	 */
	public void prepare(Action action, ArgumentList arguments) {
		Service service = action.getService();
		String serviceType = service.getServiceType();
		url = service.getControlURL();
		soapAction = "\"" + serviceType + "#" + action.getName() + "\"";

		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		buffer.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		buffer.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		buffer.append("<u:").append(action.getName()).append(" xmlns:u=\"").append(escape(serviceType)).append("\">");
		for (int i = 0; i < arguments.size(); i++) {
			Argument argument = arguments.getArgument(i);
			buffer.append('<').append(argument.getName()).append('>');
			buffer.append(escape(argument.getValue()));
			buffer.append("</").append(argument.getName()).append('>');
		}
		buffer.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");
		body = buffer.toString();
	}

	/**
	 * Posts the request. Never throws: a refused connection, a timeout, an error status or an
	 * unreadable answer give an unsuccessful response.
	 * 
	 * @return the device's answer
	 */
	public SoapResponse send() {
		try {
			HTTPRequest request = new HTTPRequest("POST", url);
			request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			request.setHeader("SOAPACTION", soapAction);
			request.setContent(body);
			HTTPResponse response = request.post();
			if (response.isSuccessful()) {
				return new SoapResponse(UPnP.getXMLParser().parse(response.getContentInputStream()));
			}
		} catch (IOException e) {
			Debug.warning(e);
		} catch (XmlParseException e) {
			Debug.warning(e);
		} catch (RuntimeException e) {
			Debug.warning(e);
		}
		return new SoapResponse(null);
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&apos;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
