/*
 * When run, switches the fragment's progress view, reached through AbstractFragment's static
 * accessor, to its empty state.
 */
package unnamed;

import com.milator.fragment.AbstractFragment;

/**
 * Shows the empty state over the list.
 */
public class ShowEmptyRunnable implements Runnable {

	private final AbstractFragment fragment;

	public ShowEmptyRunnable(AbstractFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		AbstractFragment.getProgressView(fragment).showEmptyState();
	}
}
