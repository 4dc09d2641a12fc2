package unnamed;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

/**
 * Базовая задача, выполняемая с устройством.
 *
 */
public abstract class DeviceTask implements Runnable {

	private final Device device;

	public DeviceTask(final Device device) {
		this.device = device;
	}

	/**
	 * Возвращает действие для выполнения.
	 * 
	 * @param serviceName имя службы.
	 * @param actionName  имя действия.
	 * @return            действие.
	 */
	protected Action getAction(final String serviceName, final String actionName) {
		if (getDevice().getService(serviceName) == null) {
			throw new IllegalArgumentException("Cannot get service" + serviceName);
		}
		final Action action = getDevice().getAction(actionName);
		if (action == null) {
			throw new IllegalArgumentException("Cannot get action" + serviceName);
		}
		return action;
	}

	/**
	 * Возвращает устройство с которым выполняется задача.
	 * 
	 * @return Устройство UPnP.
	 */
	protected Device getDevice() {
		if (device == null) {
			throw new IllegalArgumentException("Task cannot be executed while device == null.");
		}
		return device;
	}
}
