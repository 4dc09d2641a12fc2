// Starts the stand-ins and then the app on its Robolectric host, and prints what the screen shows.
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-ins and then the app on Robolectric, its host, and prints what the screen shows.
 * Run as the README says; -Dlaunch= picks the phone's connection: wifi, setup, mobile or none.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		String mode = System.getProperty("launch", "wifi");
		Cloud cloud = new Cloud();
		Plug kitchen = new Plug(Plug.SOCKET, "Kitchen", "221517K0101769", "94103E0A1B2C", Plug.DEFAULT_FIRMWARE, true)
				.addNetwork("HomeNet", 6, 80, "WPA2PSK", "AES").addNetwork("Cafe", 11, 40, "OPEN", "NONE").setCloud(cloud);
		Plug hall = new Plug(Plug.LIGHT_SWITCH, "Hall", "221517K0101770", "94103E0A1B2D").setCloud(cloud);
		cloud.start();
		kitchen.start();
		// On the plug's own Wi-Fi only that plug can be seen.
		if (!"setup".equals(mode)) {
			hall.start();
		}
		Host host = new Host();
		try {
			if ("setup".equals(mode)) {
				host.setNetwork("WeMo.Switch.B2C", false);
			} else if ("mobile".equals(mode)) {
				host.setNetwork(null, true);
			} else if ("none".equals(mode)) {
				host.setNetwork(null, false);
			} else {
				host.setNetwork("HomeNet", false);
			}
			host.start();
			host.waitFor(() -> isSettled(host, mode), 20000);
			System.out.println("== " + mode + "\n" + host.describe());
			if ("wifi".equals(mode)) {
				kitchen.press();
				host.waitFor(() -> java.util.Arrays.asList(host.getRows()).contains("Kitchen | Switch | off"), 5000);
				System.out.println("== the Kitchen plug switched off on the plug itself\n" + host.describe());
			}
		} finally {
			host.stop();
			kitchen.stop();
			hall.stop();
			cloud.stop();
		}
	}

	private static boolean isSettled(Host host, String mode) {
		if ("none".equals(mode) || "mobile".equals(mode)) {
			return host.getDialogMessage() != null;
		}
		if (host.getScreen() == null || host.getScreen().getView() == null) {
			return false;
		}
		String[] rows = host.getRows();
		return "setup".equals(mode) ? rows.length > 0
				: rows.length == 2 && !rows[0].endsWith("offline") && !rows[1].endsWith("offline");
	}
}
