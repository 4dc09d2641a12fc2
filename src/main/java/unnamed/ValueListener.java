/*
 * Callback that receives a long and a double when a value changes.
 */
package unnamed;

public interface ValueListener {

	public abstract void onValueChanged(long l, double d);

}
