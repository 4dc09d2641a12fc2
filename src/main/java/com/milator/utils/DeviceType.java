/*
 * Describes each supported device model by three identifier strings (local type, model code,
 * firmware type) plus drawable and string resource ids for its icons and description. Each static
 * lookup scans values() in declaration order and compares with equals. It returns the first match,
 * or null when nothing matches, including for a null argument.
 */
package com.milator.utils;

import com.milator.R;

/**
 * Supported Wemo device types
 * 
 * 
 */
public enum DeviceType {

	/**
	 * With these arguments, byLocalType("urn:Belkin:device:controllee:1"), byModelCode("Socket")
	 * and byFirmType("WeMoSignedInsight") all resolve to this constant.
	 */
	WEMO_SWITCH("urn:Belkin:device:controllee:1", "Socket", "WeMoSignedInsight", R.drawable.device_switch_icon, R.drawable.switch_item_icon, R.string.device_type_switch),
	LIGHT_SWITCH("urn:Belkin:device:lightswitch:1", "Lightswitch", "WeMoLightSwitch", R.drawable.device_insight_switch_icon, R.drawable.insight_switch_item_icon, R.string.device_light_switch)

	;

	private final int headerIconRes;
	private final String localType;
	private final String firmwareType;
	private final String modelCode;
	private final int descriptionRes;
	private final int itemIconRes;

	/**
	 * The argument order differs from the field order: the second argument is the model code, the
	 * fourth the header icon, the fifth the item icon and the sixth the description string.
	 */
	private DeviceType(String localType, String modelCodes, String firmwareType, int deviceIcon, int itemIcon, int typeDescription) {
		this.headerIconRes = deviceIcon;
		this.localType = localType;
		this.firmwareType = firmwareType;
		this.modelCode = modelCodes;
		this.descriptionRes = typeDescription;
		this.itemIconRes = itemIcon;
	}

	public static final DeviceType byFirmType(String type) {
		for (DeviceType device : values()) {
			if (device.firmwareType.equals(type)) {
				return device;
			}
		}
		return null;
	}

	public static final DeviceType byLocalType(String type) {
		for (DeviceType device : values()) {
			if (device.localType.equals(type)) {
				return device;
			}
		}
		return null;
	}

	public static final DeviceType byModelCode(String code) {
		for (DeviceType device : values()) {
			if (device.modelCode.equals(code)) {
				return device;
			}
		}
		return null;
	}

	public int getDeviceDescription() {
		return descriptionRes;
	}

	public int getDeviceHeaderIcon() {
		return headerIconRes;
	}

	public int getDeviceItemIcon() {
		return itemIconRes;
	}

	public String getFirmwareType() {
		return firmwareType;
	}

}
