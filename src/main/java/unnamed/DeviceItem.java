/*
 * Parcelable snapshot of one device for list rows and settings screens, built from a DeviceInfo or
 * read back from a Parcel. Identity is the id alone: equals and hashCode compare only id, so two
 * items with the same serial but different state are equal. Adapters change an item in place
 * through its setters and then redraw.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.DeviceType;

public class DeviceItem implements Parcelable {

	/**
	 * Creator named CREATOR that Android looks up to rebuild items from a Parcel.
	 */
	public final static Parcelable.Creator CREATOR = new DeviceItemCreator();
	private String id;
	private String name;
	private DeviceState state;
	private String macAddress;
	private boolean remoteAccess;
	private DeviceType type;
	private String firmware;
	private boolean online;
	private boolean updating;

	public DeviceItem() {

	}

	/**
	 * Copies every field except remoteAccess from the DeviceInfo, so remoteAccess starts false
	 * until setRemoteAccess is called.
	 */
	public DeviceItem(final DeviceInfo device) {
		name = device.getName();
		id = device.getSerial();
		state = device.getState();
		macAddress = device.getMacAddress();
		online = device.isOnline();
		type = device.getType();
		firmware = device.getFirmwareVersion();
		updating = device.isFirmwareUpdating();
	}

	public String getName() {
		return name;
	}

	public void setState(DeviceState state) {
		this.state = state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemoteAccess(boolean remoteAccess) {
		this.remoteAccess = remoteAccess;
	}

	public String getId() {
		return id;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public DeviceState getState() {
		return state;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public boolean isRemoteAccess() {
		return remoteAccess;
	}

	@Override
	public boolean equals(Object o) {
		// id must be non-null, or this throws NullPointerException.
		return o instanceof DeviceItem ? id.equals(((DeviceItem) o).getId()) : false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public boolean isOnline() {
		return online;
	}

	public DeviceType getType() {
		return type;
	}

	public String getFirmware() {
		return firmware;
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Read order must match writeToParcel exactly: id, name, state, MAC address, type, flags,
	 * firmware. Changing one order without the other misaligns every later field. valueOf throws
	 * on an unknown constant name.
	 */
	DeviceItem(final Parcel source) {
		id = source.readString();
		name = source.readString();
		state = DeviceState.valueOf(source.readString());
		macAddress = source.readString();
		type = DeviceType.valueOf(source.readString());
		final boolean[] flags = new boolean[3];
		// Flag indexes follow the array in writeToParcel: 0 is remoteAccess, 1 is online and 2 is
		// updating.
		source.readBooleanArray(flags);
		remoteAccess = flags[0];
		online = flags[1];
		updating = flags[2];
		firmware = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeString(name);
		// state and type are written as enum names, so both must be non-null or name() throws.
		dest.writeString(state.name());
		dest.writeString(macAddress);
		dest.writeString(type.name());
		dest.writeBooleanArray(new boolean[] { remoteAccess, online, updating });
		dest.writeString(firmware);
	}

}
