/*
 * Maps each DeviceState ordinal to a case number: ON is 1, OFF is 2 and UNKNOWN is 3, and any
 * other constant stays 0. Each entry is set in its own try, so a missing constant skips only that
 * entry.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;

/**
 * Ordinal lookup table for switches over {@link DeviceState}.
 */
class DeviceStateSwitchMap {
	static final int[] table = new int[DeviceState.values().length];
	static {
		try {
			table[DeviceState.ON.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[DeviceState.OFF.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			table[DeviceState.UNKNOWN.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
