/*
 * Maps the integer codes 100 to 114 of client messages to constants and back. getType returns the
 * code.
 */
package com.milator.services.device.command;

/**
 * Client messages type for DeviceService communication
 * 
 * 
 */
public enum MessageType {
	REQUEST_DEVICE_LIST(100),//получить список устройств
	REQUEST_SET_STATE(101),
	REQUEST_GET_STATE(102),
	REQUEST_HOME_NETWORKS_STATE(103),
	REQUEST_GET_HOME_NETWORKS(104),
	REQUEST_CONNECT(105),
	REQUEST_FORSE_SEARCH(106),
	REQUEST_SET_NAME(107),
	REQUEST_REMOTE_ACCESS(108),
	REQUEST_CONNECT_STATE(109),
	RESPONSE_HOME_NETWORKS(110),
	RESPONSE_MAC_RECIEVED(111),
	REQUEST_CHECK_FIRMWARE(112),
	RESPONSE_FIRMWARE_RECIEVED(113),
	REQUEST_UPDATE_FIRMWARE(114);

	private final int code;

	private MessageType(int code) {
		this.code = code;
	}

	public static MessageType byType(int type) {
		for (MessageType item : MessageType.values()) {
			if (item.code == type) {
				return item;
			}
		}
		// byType scans values() in turn, and an unknown code such as 99 falls through to null,
		// which callers must handle.
		return null;
	}

	public int getType() {
		return code;
	}
}
