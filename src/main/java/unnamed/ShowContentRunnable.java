package unnamed;

import com.milator.fragment.AbstractFragment;

/**
 * Hides the progress view so the list shows.
 */
public class ShowContentRunnable implements Runnable {

	private final AbstractFragment fragment;

	public ShowContentRunnable(AbstractFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		AbstractFragment.getProgressView(fragment).hideAll();
	}
}
