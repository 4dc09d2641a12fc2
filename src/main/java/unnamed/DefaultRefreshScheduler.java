/*
 * Runs each device's pending tasks and its refresh task on a three-thread scheduled pool. When
 * asked by id, it schedules that device's refresh task again sixty seconds later. Each refresh
 * task is given this scheduler before it is queued.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Simple scheduler that refresh device every 60 seconds.
 * 
 */
public class DefaultRefreshScheduler implements RefreshScheduler {

	private final Map devices;
    private final ScheduledExecutorService executor;

	public DefaultRefreshScheduler(Map d) {
		devices = d;
        executor = Executors.newScheduledThreadPool(3, new UpdaterThreadFactory());        
	}

	/**
	 * shutdown stops new submissions; shutdownNow then discards queued delayed refreshes and
	 * interrupts running tasks.
	 */
	public void shutdown() {
        executor.shutdown();
        executor.shutdownNow();
	}

	public void start(LocalDevice device) {
        Iterator i = device.getPendingTasks().iterator();
        while (i.hasNext()) {
            executor.execute((Runnable)i.next());    
        }
        
        RefreshTask refreshTask = device.getRefreshTask();
        refreshTask.setScheduler(this);
        executor.execute(refreshTask);
	}

	public void scheduleRefresh(String id) {
        synchronized (devices) {
            // An id that is absent from the shared map gets no further refresh. The map is locked
            // on itself while it is read.
            if (devices.containsKey(id)) {
                
                RefreshTask refreshTask = ((LocalDevice)devices.get(id)).getRefreshTask(); 
                refreshTask.setScheduler(this);
                executor.schedule(refreshTask, 60, TimeUnit.SECONDS);
            }
        }
	}

}
