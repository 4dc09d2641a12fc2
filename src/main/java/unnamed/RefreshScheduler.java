package unnamed;

/**
 * 
 * Describes {@link RefreshTask} schedule policy for devices.
 */
public interface RefreshScheduler {

    /**
     * Schedule device state refreshing.    
     * 
     * @param id device unique identifier
     */
	void scheduleRefresh(String id);
	
}
