package unnamed;

/**
 * The control screen's actions: toggling a device from its row and turning remote access off.
 */
public interface DeviceController {

	public void requestDeviceState(String id);

	public void disableRemoteAccess();

}
