// Stand-in for the phone that hosts the app (Robolectric): network state, service binding, main looper.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milator.MainActivity;
import com.milator.R;
import com.milator.services.DeviceService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import unnamed.HomeSettings;
import unnamed.NetworkHelper;

/**
 * Stands in for the phone that hosts the app under Robolectric: the network it is on, the bound
 * DeviceService, MainActivity, and the main looper kept running while the app's own threads work.
 * Used by the Launcher and the tests; it is no part of the app.
 */
public class Host {

	private final Application application;
	private ServiceController<DeviceService> service;
	private ActivityController<MainActivity> activity;
	private int toastsSeen;

	public Host() {
		application = RuntimeEnvironment.getApplication();
		// The app's singletons outlive one Robolectric application; each run starts them anew.
		clearInstance(NetworkHelper.class);
		clearInstance(HomeSettings.class);
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private static void clearInstance(Class type) {
		try {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts the phone on Wi-Fi with the given SSID, on mobile data only (ssid null, mobile true) or
	 * on no network at all.
	 */
	public void setNetwork(String ssid, boolean mobile) {
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		if (ssid != null) {
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		}
		if (mobile) {
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Sends the connectivity broadcast that the app's receivers listen for.
	 */
	public void announceNetwork() {
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * Creates the service, lets bindService hand out its binder, starts MainActivity and tells both
	 * about the network.
	 */
	public MainActivity start() {
		service = Robolectric.buildService(DeviceService.class).create();
		Intent intent = new Intent(application, DeviceService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, DeviceService.class), service.get().onBind(intent));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		announceNetwork();
		return activity.get();
	}

	public MainActivity getActivity() {
		return activity.get();
	}

	/** The user leaves the app and comes back later. */
	public void pause() {
		activity.pause().stop();
	}

	public void resume() {
		activity.restart().start().resume();
	}

	public void stop() {
		if (activity != null && !activity.get().isDestroyed()) {
			activity.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; returns the condition.
	 */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			idle();
		}
		return condition.getAsBoolean();
	}

	/**
	 * The fragment on top of the back stack, or null.
	 */
	public Fragment getScreen() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		return count == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
	}

	public ListView getList() {
		return (ListView) getScreen().getView().findViewById(R.id.list);
	}

	/**
	 * The rows of the screen's list as the user sees them: the texts of each row and, for a device
	 * row, its toggle ("on", "off", or "offline" while the row is disabled).
	 */
	public String[] getRows() {
		ListView list = getList();
		Adapter adapter = list.getAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = describeRow(adapter.getView(i, null, list));
		}
		return rows;
	}

	private static String describeRow(View row) {
		StringBuilder text = new StringBuilder();
		int[] ids = { R.id.device_name, R.id.device_type, R.id.title, R.id.subtitle, R.id.ssid, R.id.sequrity };
		for (int id : ids) {
			View view = row.findViewById(id);
			if (view != null) {
				text.append(text.length() == 0 ? "" : " | ").append(((TextView) view).getText());
			}
		}
		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.device_state);
		if (toggle != null) {
			boolean disabled = row.findViewById(R.id.item_disabler).getVisibility() == View.VISIBLE;
			text.append(" | ").append(disabled ? "offline" : toggle.isChecked() ? "on" : "off");
		}
		return text.toString();
	}

	/**
	 * The message of the dialog now showing, or null.
	 */
	public String getDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			return String.valueOf(message == null || message.length() == 0 ? shadowOf(dialog).getTitle() : message);
		}
		return null;
	}

	public boolean isToastShown(int textRes) {
		return ShadowToast.showedToast(application.getString(textRes));
	}

	/**
	 * What the screen shows now, with the toasts shown since the last call.
	 */
	public String describe() {
		StringBuilder text = new StringBuilder();
		Fragment screen = getScreen();
		text.append("screen: ").append(screen == null ? "none" : screen.getClass().getSimpleName()).append('\n');
		if (screen != null && screen.getView() != null) {
			View view = screen.getView();
			TextView name = (TextView) view.findViewById(R.id.head_view).findViewById(R.id.device_name);
			if (name != null && view.findViewById(R.id.head_view).getVisibility() == View.VISIBLE) {
				text.append("header: ").append(name.getText()).append('\n');
			}
			TextView status = (TextView) view.findViewById(R.id.view_status_message);
			if (status.getVisibility() == View.VISIBLE && view.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE) {
				text.append("progress: ").append(status.getText()).append('\n');
			}
			if (view.findViewById(R.id.list_empty_stub).getVisibility() == View.VISIBLE
					&& view.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE) {
				text.append("empty: ").append(application.getString(R.string.empty_list)).append('\n');
			}
			for (String row : getRows()) {
				text.append("row: ").append(row).append('\n');
			}
			TextView button = (TextView) view.findViewById(R.id.fragment_bottom_button);
			if (button.getVisibility() == View.VISIBLE) {
				text.append("button: ").append(button.getText()).append('\n');
			}
		}
		String dialog = getDialogMessage();
		if (dialog != null) {
			text.append("dialog: ").append(dialog).append('\n');
		}
		int toasts = ShadowToast.shownToastCount();
		if (toasts > toastsSeen) {
			text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = toasts;
		return text.toString();
	}
}
