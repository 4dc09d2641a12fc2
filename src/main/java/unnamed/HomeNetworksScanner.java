/*
 * Polls the first registered device on a background thread for the Wi-Fi networks it sees, sending
 * each parsed list or periodic failure notices through the sender. onScanRequest starts or stops
 * polling. The running, thread and device fields are shared between the caller's thread and the
 * polling thread. The latest list is kept under its own lock so that sendNetworks can answer on
 * demand.
 */
package unnamed;

import android.os.Bundle;

import com.milator.R;
import com.milator.services.device.command.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;
import ru.elrivik.upnpstack.upnp.Service;

public class HomeNetworksScanner implements Runnable {

	private final DeviceResponseHandler sender;

	private final List networks;

	/**
	 * Matches entries like "Home|6|80|WPA2PSK/AES,": an SSID of up to 32 characters, a channel of
	 * one or two digits and a signal of one to three digits. Security and encryption follow, split
	 * by a slash and ended by a comma.
	 */
	private static final Pattern NETWORK_PATTERN = Pattern.compile("(.{0,32})\\|(\\d\\d?)\\|(\\d\\d?\\d?)\\|(.*)" +
		"\\/(.*)," );

	private volatile boolean running;

	private volatile Thread thread;

	/**
	 * Counts empty results; it is reset only when it reaches three.
	 */
	private int failureCount;

	private Device device;

	private DeviceManager deviceRegistry;

	public HomeNetworksScanner(final DeviceResponseHandler sender, final DeviceManager deviceRegistry) {
		this.sender = sender;
		this.deviceRegistry = deviceRegistry;
		networks = new ArrayList();
	}

	private void pause(final int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ignored) {}
	}

	private void parseNetworks(final String data) {
		final Matcher matcher = NETWORK_PATTERN.matcher(data);
		synchronized (networks) {
			networks.clear();
			while (matcher.find()) {
				final WifiNetwork network = new WifiNetwork();
				network.setSsid(matcher.group(1));
				network.setChannel(Integer.parseInt(matcher.group(2)));
				network.setSecurity(matcher.group(4));
				network.setEncryption(matcher.group(5));
				network.setSignal(Integer.parseInt(matcher.group(3)));
				networks.add(network);
			}
		}
	}

	private void publishNetworks(final String data, final int delay) {
		if (data == null || data.length() <= 0) {
			// Every third empty result sends a failure message and clears the list; successful
			// results in between do not reset the count.
			if (++failureCount >= 3) {
				final DeviceMessage message = new DeviceMessage(MessageType.RESPONSE_HOME_NETWORKS);
				message.setResult(false);
				message.setOperationMessage(R.string.error_home_networks_getting);

				sender.send(message);
				failureCount = 0;
				synchronized (networks) {
					networks.clear();
				}
			}
		} else {
			parseNetworks(data);
			final DeviceMessage message = new DeviceMessage(MessageType.RESPONSE_HOME_NETWORKS);
			message.setResult(true);
			synchronized (networks) {
				message.putList("key_home_networks", networks);
			}
			sender.send(message);
		}

		// Callers pass 2500 ms after failures and 5000 ms after a received list.
		pause(delay);
	}

	private void startScanning() {
		device = deviceRegistry.getFirstDevice();
		// A thread is started only when none is running; a stop followed by a start replaces the
		// thread field, so the old loop ends.
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		// With no device the polling thread still runs and keeps looking for one, but the caller
		// is told the start failed.
		if (device == null) {
			final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_HOME_NETWORKS_STATE);
			message.setResult(false);
			message.putString("key_start_update", "true");
			message.setOperationMessage(R.string.error_network_start);

			sender.send(message);
		} else {
			sendScanState();
		}
	}

	private void sendScanState() {
		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_HOME_NETWORKS_STATE);
		message.setResult(true);
		message.putString("key_start_update", "" + running);

		sender.send(message);
	}

	public void stopScanning() {
		// The polling thread sees this only after its current pause, up to 5 seconds.
		running = false;
		synchronized (networks) {
			networks.clear();
		}
		device = null;

		sendScanState();
	}

	public void onScanRequest(final Bundle data) {
		// Any value other than "true" (ignoring case), including a missing one, stops scanning.
		if (Boolean.parseBoolean(data.getString("key_start_update"))) {
			startScanning();
		} else {
			stopScanning();
		}
	}

	public void setDeviceRegistry(final DeviceManager deviceRegistry) {
		this.deviceRegistry = deviceRegistry;
	}

	public void sendNetworks() {
		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_GET_HOME_NETWORKS);
		message.setResult(true);
		synchronized (networks) {
			message.putList("key_home_networks", networks);
		}

		sender.send(message);
	}

	@Override
	public void run() {
		// A thread that a restart has replaced stops here.
		while (running && thread == Thread.currentThread()) {
			// Read once so that a concurrent stopScanning cannot null it between the check and its
			// use.
			final Device current = device;
			if (current == null) {
				device = deviceRegistry.getFirstDevice();
				publishNetworks(null, 2500);
				continue;
			}
			final Service service = current.getService("urn:Belkin:serviceId:WiFiSetup1");
			if (service == null) {
				publishNetworks(null, 2500);
				continue;
			}

			final Action action = service.getAction("GetApList");
			if (action == null) {
				publishNetworks(null, 2500);
				continue;
			}

			if (action.postControlAction()) {
				publishNetworks(action.getArgumentValue("ApList"), 5000);
			} else {
				publishNetworks(null, 2500);
			}
		}
	}
}
