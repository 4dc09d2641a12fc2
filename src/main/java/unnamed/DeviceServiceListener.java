/*
 * Callbacks that DeviceServiceConnection fires when the bound device service connects or
 * disconnects.
 */
package unnamed;

public interface DeviceServiceListener {

	public void onConnected();

	public void onDisconnected();

}
