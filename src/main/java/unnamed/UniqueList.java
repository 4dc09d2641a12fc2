/*
 * A Vector whose add(Object) rejects, returning false, any element already present by equals.
 */
package unnamed;

import java.util.Vector;

public class UniqueList extends Vector {
	@Override
	public boolean add(Object o) {
		if (indexOf(o) >= 0) {
			return false;
		}
		return super.add(o);
	}
}
