package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.upnp.Action;

/**
 * 
 * Collection of {@link Action} objects.
 */
public class ActionList extends Vector {

	/**
	 * 
	 * Retrieves {@code Action} from list with specified index.
	 * @param i index
	 * @return Action
	 */
	public Action getAction(int i) {
		// Throws for a bad index, or ClassCastException if a non-Action was added.
		return (Action) get(i);
	}
}
