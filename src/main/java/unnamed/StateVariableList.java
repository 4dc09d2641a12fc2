package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.upnp.StateVariable;

/**
 * 
 * Colleciton of {@link StateVariable} objects.
 */
public class StateVariableList extends Vector {

	/**
	 * 
	 * Returns {@code StateVariable} from list with specified index.
	 * @param i index
	 * @return State variable
	 */
	public StateVariable getStateVariable(int i) {
		// Throws for a bad index, or ClassCastException if a non-StateVariable was added.
		return (StateVariable) get(i);
	}
}
