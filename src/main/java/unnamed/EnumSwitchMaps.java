/*
 * Two lookup tables turn enum ordinals into small case numbers. ProcessState FAIL and SUCCESS
 * become 1 and 2, and eight MessageType constants become 1 through 8. Constants not listed keep 0,
 * which matches no case. Each entry is set inside its own try, so a constant absent from the enum
 * at runtime leaves just that slot at 0 and class initialization still completes.
 */
package unnamed;

import com.milator.services.device.command.MessageType;
import com.milator.utils.ProcessState;

/**
 * Ordinal lookup tables for switches over {@link ProcessState} and {@link MessageType}.
 */
public class EnumSwitchMaps {
	public static final int[] processStateTable = new int[ProcessState.values().length];
	static {
		try {
			processStateTable[ProcessState.FAIL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			processStateTable[ProcessState.SUCCESS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
	}

	/**
	 * Sized from MessageType.values(), so every ordinal is a valid index, even for types that have
	 * no case here.
	 */
	public static final int[] messageTypeTable = new int[MessageType.values().length];
	static {
		try {
			messageTypeTable[MessageType.REQUEST_DEVICE_LIST.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.REQUEST_GET_HOME_NETWORKS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.RESPONSE_HOME_NETWORKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.REQUEST_CONNECT_STATE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.REQUEST_CONNECT.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.REQUEST_GET_STATE.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.REQUEST_SET_STATE.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			messageTypeTable[MessageType.RESPONSE_MAC_RECIEVED.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
	}

}
