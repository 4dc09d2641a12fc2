package unnamed;

/**
 * Listener for GENA events of subscribed services.
 */
public interface EventListener {

	/**
	 * Invoked once per property of an event.
	 * 
	 * @param sid   subscription id
	 * @param seq   event sequence number
	 * @param var   state variable name
	 * @param value new value
	 */
	void onEvent(String sid, long seq, String var, String value);
}
