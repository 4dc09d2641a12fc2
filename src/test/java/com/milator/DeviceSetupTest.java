/*
 * Covers joining a plug to a home network from the setup screen. After host.start on the plug's
 * network, the screen lists the networks as "SSID | security". An OPEN network is sent with no
 * password dialog, and a refused connect leaves both networks listed. A WPA2PSK network asks for a
 * password first. A result that arrives while the activity is paused is still shown on resume.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.milator.fragment.DeviceSettingsFragment;

import org.junit.Test;

public class DeviceSetupTest extends AppCase {

    @Test
    public void connectsThePlugToTheChosenNetwork() {
        kitchen.start();
        kitchen.refuse("ConnectHomeNetwork");
        host.setNetwork("WeMo.Switch.B2C", false);
        host.start();
        waitForRows("HomeNet | WPA2PSK", "Cafe | OPEN");

        clickRow(1);
        // Row 1 is the OPEN network, so no dialog appears.
        assertNull(host.getDialogMessage());
        // After the refused connect the progress indicator is gone and both rows remain, so the
        // user can pick again.
        waitFor(() -> host.isToastShown(R.string.error_connect_sending) && !host.describe().contains("progress:")
                && host.getRows().length == 2);

        kitchen.allow("ConnectHomeNetwork");
        clickRow(0);
        assertEquals(host.getActivity().getString(R.string.password_title, HOME), shadowOf(dialog()).getTitle());
        ((EditText) shadowOf(dialog()).getView()).setText("secret-password");
        confirmDialog();
        waitFor(() -> host.isToastShown(R.string.message_connection_success));
        assertEquals(HOME, kitchen.getConnectedSsid());
        // A successful connect leaves the plug on HOME with setup closed.
        assertTrue(kitchen.isSetupClosed());

        // The device_setup view then opens the settings screen for the plug just connected.
        host.getScreen().getView().findViewById(R.id.device_setup).performClick();
        waitFor(() -> host.getScreen() instanceof DeviceSettingsFragment && host.getRows()[0].equals("Name | Kitchen"));
    }

    @Test
    public void aConnectFinishedWhileAwayShowsOnReturn() throws InterruptedException {
        kitchen.start();
        host.setNetwork("WeMo.Switch.B2C", false);
        host.start();
        waitForRows("HomeNet | WPA2PSK", "Cafe | OPEN");
        clickRow(1);
        // Pausing right after the tap means the result arrives while the activity is away.
        host.pause();
        waitFor(() -> kitchen.isSetupClosed());
        // The connect task reports its result just after the plug closes setup.
        Thread.sleep(500);
        host.resume();
        // On resume the success toast appears and the network list is hidden.
        waitFor(() -> host.isToastShown(R.string.message_connection_success) && host.getList().getVisibility() == View.GONE);
    }
}
