package unnamed;

/**
 * Told when the user confirms a message dialog.
 */
public interface DialogListener {

	public void onDialogConfirm();

}
