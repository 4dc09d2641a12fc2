package unnamed;

/**
 * Implemented by whatever carries out a built FragmentTransaction.
 */
public interface FragmentRequester {

	public void request(FragmentTransaction ft);
	
}
