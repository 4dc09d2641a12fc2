/*
 * Parcelable description of one Wi-Fi network: SSID, channel, security, encryption and signal.
 * Identity is the SSID alone, through equals and hashCode, so lists and sets treat networks with
 * the same SSID as one. The Parcel constructor and writeToParcel must keep the same field order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiNetwork implements Parcelable {

	/**
	 * Creator named CREATOR that Android uses to rebuild networks; it calls the Parcel
	 * constructor.
	 */
	public final static Parcelable.Creator CREATOR = new WifiNetworkCreator();
	private String ssid;
	private int channel;
	private String security;
	/**
	 * Signal value that WifiListAdapter groups into icons by tens.
	 */
	private int signal;
	private String encryption;

	public WifiNetwork() {

	}

	public String getSsid() {
		return ssid;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getChannel() {
		return channel;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSecurity() {
		return security;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getEncryption() {
		return encryption;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getSignal() {
		return signal;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by SSID alone, so networks with the same SSID but different settings
		// compare equal. ssid must be non-null.
		return o instanceof WifiNetwork ? ssid.equals(((WifiNetwork) o).getSsid()) : false;
	}

	@Override
	public int hashCode() {
		// Hashes the SSID only, consistent with equals.
		return ssid.hashCode();
	}

	/**
	 * Reads ssid, channel, security, encryption and signal in the exact order writeToParcel writes
	 * them. Swapping two string fields would silently exchange their values.
	 */
	public WifiNetwork(Parcel source) {
		ssid = source.readString();
		channel = source.readInt();
		security = source.readString();
		encryption = source.readString();
		signal = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ssid);
		dest.writeInt(channel);
		dest.writeString(security);
		dest.writeString(encryption);
		dest.writeInt(signal);
	}
}
