package unnamed;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ru.elrivik.upnpstack.xml.Attribute;
import ru.elrivik.upnpstack.xml.Node;

/**
 * Builds a {@link Node} tree from an XML document with the platform's SAX parser. Element names
 * keep their prefixes as written, and text keeps inner line breaks; only leading and trailing
 * whitespace is trimmed.
 */
public class XmlParser {

	/**
	 * Parses the stream and returns the document element.
	 * 
	 * @param in XML document
	 * @return root node
	 * @throws XmlParseException when the stream can't be read or is not well formed
	 */
	public Node parse(InputStream in) throws XmlParseException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			SAXParser parser = factory.newSAXParser();
			TreeBuilder builder = new TreeBuilder();
			parser.parse(in, builder);
			if (builder.root == null) {
				throw new XmlParseException(new IllegalStateException("no document element"));
			}
			return builder.root;
		} catch (XmlParseException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}

	private static class TreeBuilder extends DefaultHandler {
		private final Stack nodes = new Stack();
		private final Stack texts = new Stack();
		private Node root;

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Node node = new Node(qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				node.addAttribute(new Attribute(attributes.getQName(i), attributes.getValue(i)));
			}
			if (nodes.isEmpty()) {
				root = node;
			} else {
				((Node) nodes.peek()).addNode(node);
			}
			nodes.push(node);
			texts.push(new StringBuffer());
		}

		public void characters(char[] ch, int start, int length) {
			if (!texts.isEmpty()) {
				((StringBuffer) texts.peek()).append(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName) {
			Node node = (Node) nodes.pop();
			node.setValue(((StringBuffer) texts.pop()).toString().trim());
		}
	}
}
