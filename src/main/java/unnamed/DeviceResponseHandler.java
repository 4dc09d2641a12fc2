package unnamed;

/**
 * Receives every device message: the service's parts hand them on with it, and the screens get the
 * replies through it.
 */
public interface DeviceResponseHandler {

	public void send(DeviceMessage message);

}
