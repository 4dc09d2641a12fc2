package unnamed;

/**
 * Receives the text typed into an input dialog.
 */
public interface MessageListener {

	public void onInput(String input);

}
