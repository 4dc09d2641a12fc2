/*
 * Covers remote access. Enabling it from a plug's settings screen stores the plug's home id and
 * smart key and the current SSID in HomeSettings, and disabling clears all three. Away from home
 * the list and its actions go through the cloud. Tests that seed HomeSettings do so before the
 * screen starts, so the app sees an existing home. On the settings screen row 4 is remote access
 * and row 5 firmware; on the list, a row's device_state view is the on/off toggle.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milator.fragment.DeviceControlFragment;
import com.milator.fragment.DeviceSettingsFragment;

import org.junit.Before;
import org.junit.Test;

import unnamed.DeviceItem;
import unnamed.HomeSettings;
import unnamed.NetworkHelper;

/** Jobs 8, 9 and 11: remote access turned on and off, and the plugs controlled through the cloud. */
public class RemoteAccessTest extends AppCase {

    private HomeSettings settings;

    @Before
    public void readSettings() {
        // The singleton is read once per test; its fields are later compared with the plug's.
        settings = HomeSettings.getInstance();
    }

    private void tapRemoteAccessOfKitchen() {
        kitchen.start();
        startAtHome("Kitchen | Switch | on");
        clickRow(0);
        // Row 0 on the list opens the kitchen settings, and row 4 there is remote access.
        clickRow(4);
    }

    private void enableAtHome() {
        tapRemoteAccessOfKitchen();
        // A successful enable leaves the settings screen for the list screen,
        // DeviceControlFragment.
        waitFor(() -> host.isToastShown(R.string.message_remote_success) && host.getScreen() instanceof DeviceControlFragment);
    }

    /** Leaves the home Wi-Fi for mobile data: the list now comes from the cloud. */
    private void goAway() {
        host.setNetwork(null, true);
        host.announceNetwork();
        waitForRows("Kitchen | Switch | on");
        // The row keeps its state text, but the item is no longer online: the sign that the list
        // came from the cloud.
        assertFalse(((DeviceItem) host.getList().getAdapter().getItem(0)).isOnline());
    }

    private String subtitle(int position) {
        // Subtitle of a row on the current screen, used here for settings rows 4 and 5.
        return ((TextView) row(position).findViewById(R.id.subtitle)).getText().toString();
    }

    private String text(int res, Object... args) {
        return host.getActivity().getString(res, args);
    }

    @Test
    public void enablingStoresTheHomeFetchesTheRemoteListAndCloses() {
        enableAtHome();
        assertEquals(kitchen.getHomeId(), settings.getHomeId());
        assertEquals(kitchen.getSmartKey(), settings.getSmartKey());
        // The stored SSID is whatever NetworkHelper reports as current.
        assertEquals(NetworkHelper.getInstance().getCurrentSsid(), settings.getHomeSsid());
        clickRow(0);
        // Reopening settings shows the remote-access row naming the stored network.
        assertEquals(text(R.string.remote_access_enabled, settings.getHomeSsid()), subtitle(4));
    }

    @Test
    public void enablingWarnsWhenAnotherHomeNetworkIsStoredAndGoesOnWhenConfirmed() {
        // A different stored home makes enabling ask first; the dialog shows the stored SSID with
        // its quotes unchanged.
        settings.setHomeId("1");
        settings.setHomeSsid("\"Cottage\"");
        tapRemoteAccessOfKitchen();
        assertEquals(text(R.string.message_enable_remote_access, "\"Cottage\""), host.getDialogMessage());
        confirmDialog();
        waitFor(() -> host.isToastShown(R.string.message_remote_success));
        // Confirming overwrites the old home with the kitchen's home id and the current network.
        assertEquals(kitchen.getHomeId(), settings.getHomeId());
        assertEquals(NetworkHelper.getInstance().getCurrentSsid(), settings.getHomeSsid());
    }

    @Test
    public void enablingShowsTheErrorAndStoresNothingWhenThePlugRefuses() {
        kitchen.refuse("RemoteAccess");
        tapRemoteAccessOfKitchen();
        waitFor(() -> host.isToastShown(R.string.error_remote_access));
        assertTrue(host.getScreen() instanceof DeviceSettingsFragment);
        assertFalse(settings.hasHomeId());
        // Nothing is stored on refusal: no home id and an empty SSID.
        assertEquals("", settings.getHomeSsid());
    }

    @Test
    public void disablingFromTheControlScreenClearsTheHomeAfterConfirmation() {
        settings.setHomeId("1234567");
        settings.setSmartKey("00ff");
        settings.setHomeSsid("\"Cottage\"");
        // With a home already stored, the control screen offers a disable button.
        startAtHome();
        TextView button = (TextView) host.getScreen().getView().findViewById(R.id.fragment_bottom_button);
        assertTrue(host.describe().contains("button: Disable remote access"));
        button.performClick();
        host.idle();
        // The negative button cancels, and the home id stays stored.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.hasHomeId());
        button.performClick();
        host.idle();
        assertEquals(text(R.string.message_disable_remote_access), host.getDialogMessage());
        confirmDialog();
        // The disable flow ends with the message_remote_failed toast, and the button is hidden.
        waitFor(() -> host.isToastShown(R.string.message_remote_failed) && button.getVisibility() == View.GONE);
        // All three settings must be empty strings, so their concatenation is "".
        assertEquals("", settings.getHomeId() + settings.getSmartKey() + settings.getHomeSsid());
    }

    @Test
    public void awaySwitchesRenamesAndUpdatesThroughTheCloud() {
        enableAtHome();
        goAway();
        row(0).findViewById(R.id.device_state).performClick();
        waitForRows("Kitchen | Switch | off");
        assertFalse(kitchen.isOn());

        clickRow(0);
        // The first click opens settings, and the second opens the name dialog there; that
        // dialog's EditText is the first child of its custom area.
        clickRow(0);
        ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Pantry");
        confirmDialog();
        waitFor(() -> "Pantry".equals(kitchen.getFriendlyName()) && host.describe().contains("header: Pantry"));

        clickRow(5);
        // String.valueOf keeps the check from failing while no dialog is up, since a null message
        // becomes "null".
        waitFor(() -> String.valueOf(host.getDialogMessage()).startsWith("Firmware"));
        confirmDialog();
        // The plug must really be updating, and the firmware row must say so.
        waitFor(() -> kitchen.isFirmwareUpdating() && subtitle(5).equals(text(R.string.updating_firm)));
        host.getActivity().onBackPressed();
        // Back on the list, the row shows both the new name and the off state.
        waitForRows("Pantry | Switch | off");
    }

    @Test
    public void awayShowsTheDeviceOfflineWhenTheCloudDoesNotConfirm() {
        enableAtHome();
        goAway();
        // With the plug stopped, the cloud cannot confirm the switch.
        kitchen.stop();
        row(0).findViewById(R.id.device_state).performClick();
        waitFor(() -> host.isToastShown(R.string.error_offline_device));
        waitForRows("Kitchen | Switch | offline");
        // The plug never received the switch and is still on.
        assertTrue(kitchen.isOn());
    }
}
