package com.milator.utils;

/**
 * Process execution state
 * 
 * 
 */
public enum ProcessState {
	/**
	 * Plain constants; this enum enforces no transitions between states.
	 */
	CREATED, IN_PROGRESS, SUCCESS, FAIL
}
