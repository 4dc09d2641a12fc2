/*
 * Mutable holder for one device reported by the cloud search. RemoteSearchTask fills it field by
 * field, and the remote tasks read it when they build request bodies. It does no validation or
 * synchronization, and unset strings stay null.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

public class RemoteDevice {

	/**
	 * Set by the search to ON, OFF or UNKNOWN.
	 */
	private DeviceState state;
	private DeviceType deviceType;
    
    private String pluginId;
	private String serialNumber;
    private String macAddress;
    private String firmwareVersion;
    
    private String friendlyName;
    
    /**
     * The search sets this true unless the reported upgrade status is 4.
     */
    private boolean upgradeAvailable;

	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void setState(DeviceState s) {
		state = s;
	}

	public void setDeviceType(DeviceType t) {
		deviceType = t;
	}

	public void setSerialNumber(String s) {
		serialNumber = s;
	}

	public void setUpgradeAvailable(boolean b) {
		upgradeAvailable = b;
	}

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public DeviceState getState() {
        return state;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    
    public void setFriendlyName(String name) {
    	friendlyName = name;
    }

	public DeviceType getDeviceType() {
		return deviceType;
	}
        
	public String getFriendlyName() {
		return friendlyName;
	}

	public boolean isUpgradeAvailable() {
		return upgradeAvailable;
	}
    
}
