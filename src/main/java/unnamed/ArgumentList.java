package unnamed;

import java.util.Vector;

import ru.elrivik.upnpstack.upnp.Argument;

/**
 * 
 * Colletion of {@link Argument} objects.
 */
public class ArgumentList extends Vector {

	/**
	 * 
	 * Returns {@code Argument} from list by index.
	 * @param i index
	 * @return Argument
	 */
	public Argument getArgument(int i) {
		return (Argument) get(i);
	}
	
	/**
	 * 
	 * Returns {@code Argument} from list by name.
	 * @param name name of argument
	 * @return Argument
	 */
	public Argument findArgument(String name) {
		// Linear scan that returns the first argument with a matching name. Returns null when none
		// matches or name is null.
		int n = size();
		for (int i = 0; i < n; i++) {
			Argument argument = getArgument(i);
			String argumentName = argument.getName();
			// Arguments with a null name never match.
			if (argumentName != null && argumentName.equals(name)) {
				return argument;
			}
		}

		return null;
	}
	
    /**
     * 
     * Copies value of "IN" direction from the source list to this list.
     * @param argumentList source list
     */
	public void copyInValues(ArgumentList argumentList) {
		// Only this list's IN arguments are filled. A missing counterpart throws
		// IllegalArgumentException, and arguments updated before it stay changed.
		int n = size();
		for (int i = 0; i < n; i++) {
			Argument argument = getArgument(i);
			if (argument.isInDirection()) {
				String name = argument.getName();
				Argument stateArg = argumentList.findArgument(name);
				if (stateArg == null) {
					throw new IllegalArgumentException("Argument \"" + name
							+ "\" missing.");
				}
				argument.setValue(stateArg.getValue());
			}
		}

	}

    /**
     * 
     * Copies value of "OUT" direction from the source list to this list
     * @param argumentList source list
     * 
     */
	public void copyOutValues(ArgumentList argumentList) {
		// Same rule as copyInValues, applied to OUT arguments.
		int n = size();
		for (int i = 0; i < n; i++) {
			Argument argument = getArgument(i);
			if (argument.isOutDirection()) {
				String name = argument.getName();
				Argument actionArg = argumentList.findArgument(name);
				if (actionArg == null) {
					throw new IllegalArgumentException("Argument \"" + name
							+ "\" missing.");
				}
				argument.setValue(actionArg.getValue());
			}
		}
	}
}
