/*
 * Maps event subscription IDs to local devices so that binary-state events from the control point
 * update the matching device. register subscribes the device's basic-event service and stores the
 * returned SID. onEvent looks up the SID and pushes ON or OFF to that device. unregister drops the
 * entry and unsubscribes the device. Every access to the map is synchronized on the map itself.
 */
package unnamed;

import com.milator.services.device.executor.local.state.DeviceState;

import java.util.HashMap;
import java.util.Map;

import ru.elrivik.upnpstack.upnp.ControlPoint;
import ru.elrivik.upnpstack.upnp.Device;
import ru.elrivik.upnpstack.upnp.Service;

public class BinaryStateSubscriber implements EventListener {

	private final ControlPoint controlPoint;
	private final Map subscriptions;

	public BinaryStateSubscriber(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
		controlPoint.addEventListener(this);
		subscriptions = new HashMap();
	}

	/**
	 * Returns the subscription ID only when the device exposes the fixed basic-event service and
	 * the subscribe call succeeds; otherwise it returns null and register stores nothing.
	 */
	private String subscribeBasicEvent(Device device) {
		Service service = device.getService("urn:Belkin:service:basicevent:1");

		if (service != null) {
			if (controlPoint.subscribe(service)) {
				return service.getSID();
			}
		}

		return null;

	}

	public void clear() {
		synchronized (subscriptions) {
			subscriptions.clear();
		}
	}

	public void register(LocalDevice d) {
		synchronized (subscriptions) {
			String sid = subscribeBasicEvent((Device) d.getDeviceObject());
			if (sid != null) {
				subscriptions.put(sid, d);
			}
		}
	}

	/**
	 * Only the BinaryState variable is handled: value "1" maps to ON, and any other value,
	 * including null, maps to OFF. Events whose SID is not in the map are ignored.
	 */
	public void onEvent(String eventId, long seq, String var, String value) {
		if ("BinaryState".equals(var)) {
			synchronized (subscriptions) {
				if (subscriptions.containsKey(eventId)) {
					LocalDevice d = (LocalDevice) subscriptions.get(eventId);
					DeviceState state = "1".equals(value) ? DeviceState.ON : DeviceState.OFF;
					d.updateState(state, false, 0);
				}

			}
		}

	}

	public void stop() {
		controlPoint.removeEventListener(this);
	}

	public void unregister(LocalDevice d) {
		synchronized (subscriptions) {
			// Keys are copied to an array before removal, and only the first entry whose device
			// equals d is removed. The unsubscribe call below runs even if no entry matched.
			Object keys[] = subscriptions.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String key = (String) keys[i];
				LocalDevice el = (LocalDevice) subscriptions.get(key);
				if (el.equals(d)) {
					subscriptions.remove(key);
					break;
				}
			}

		}

		controlPoint.unsubscribe((Device) d.getDeviceObject());
	}

}
