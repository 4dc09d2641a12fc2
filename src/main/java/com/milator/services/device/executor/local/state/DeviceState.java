package com.milator.services.device.executor.local.state;

/**
 * Possible device statuses
 * 
 * 
 */
public enum DeviceState {
	ON, OFF, UNKNOWN;
	
	/**
	 * Get inverse state
	 * @return inversed status
	 */
	public DeviceState getInverseState() {
		// UNKNOWN inverts to ON, just as OFF does.
		return (this == ON ? OFF : ON);
	}
}
