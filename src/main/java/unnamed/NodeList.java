/*
 * A Vector of XML Node objects with a bounds-checked getter and linear searches that return the
 * first node whose name equals, or ends with, a given string.
 */
package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.xml.Node;

public class NodeList extends Vector {

    public Node getNode(final int n) {
        // An index at or past the end gives null rather than an exception.
        return (n < size()) ? (Node) get(n) : null;
    }

    public Node findNode(final String name) {
        if (name != null) {
            final int len = size();
            for (int n = 0; n < len; n++) {
                final Node node = getNode(n);
                if (name.compareTo(node.getName()) == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    public Node findNodeEndingWith(final String suffix) {
        if (suffix != null) {
            final int len = size();
            for (int n = 0; n < len; n++) {
                final Node node = getNode(n);
                final String nodeSuffix = node.getName();
                // Nodes without a name are skipped.
                if ((nodeSuffix != null) && nodeSuffix.endsWith(suffix)) {
					return node;
				}
			}
		}
		return null;
	}
}
