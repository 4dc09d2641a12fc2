/*
 * Request to perform a FragmentAction with named arguments, where the action's isAccepted decides
 * which keys are kept.
 */
package unnamed;

import com.milator.fragment.command.FragmentAction;

import java.util.HashMap;
import java.util.Map;

public class FragmentTransaction {
	
	private final FragmentAction operation;
	private final Map arguments;

	public FragmentTransaction(FragmentAction operation) {
		this.operation = operation;
		arguments = new HashMap();
	}

	public FragmentAction getAction() {
		return operation;
	}
	
	/**
	 * A key the action rejects returns null without the map being consulted.
	 */
	public Object getArgument(String key) {
		if (operation.isAccepted(key)) {
			return arguments.get(key);
		} 
		return null;
	}
	
	/**
	 * A key the action rejects is dropped silently, with no error.
	 */
	public void putArgument(String key, Object value) {
		if (operation.isAccepted(key)) {
			arguments.put(key, value);
		}
	}
}
