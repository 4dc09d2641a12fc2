package unnamed;

import com.milator.fragment.DeviceSetupFragment;

/**
 * Runs the setup fragment's current stage from the main thread's queue.
 */
public class AdvanceStageTask implements Runnable {

	private final DeviceSetupFragment fragment;

	public AdvanceStageTask(DeviceSetupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		DeviceSetupFragment.advanceStage(fragment);
	}
}
