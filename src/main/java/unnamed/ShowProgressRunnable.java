/*
 * Keeps a fragment and a status text from construction; when run, it writes the text into the
 * fragment's progress view and then shows the progress.
 */
package unnamed;

import com.milator.fragment.AbstractFragment;
import com.milator.view.ProgressView;

/**
 * Shows the progress view with a status message.
 */
public class ShowProgressRunnable implements Runnable {

	private final AbstractFragment fragment;
	private final String message;

	public ShowProgressRunnable(AbstractFragment fragment, String message) {
		this.fragment = fragment;
		this.message = message;
	}

	@Override
	public void run() {
		ProgressView progressView = AbstractFragment.getProgressView(fragment);
		progressView.setStatusText(message);
		progressView.showProgress();
	}
}
