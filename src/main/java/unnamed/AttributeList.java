/*
 * A Vector of Attribute objects with typed indexed access and a linear search for the first
 * attribute whose name matches exactly.
 */
package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.xml.Attribute;

public class AttributeList extends Vector {

    public Attribute getAttribute(final int n) {
        return (Attribute) get(n);
    }

    public Attribute findAttribute(final String name) {
        if (name != null) {
            final int len = size();
            for (int n = 0; n < len; n++) {
                final Attribute attr = getAttribute(n);
                if (name.compareTo(attr.getName()) == 0) {
                    return attr;
                }
            }
        }
        // Reached for a null name or when no attribute's name equals it.
        return null;
    }
}
