/*
 * Exercises one plug's settings screen, opened by tapping the kitchen row on the home list. Rows
 * are read by position as "label | value" strings: 0 is the name, 1 the state, 4 remote access and
 * 5 firmware. Plug refuse and allow decide whether the plug answers a named action, so one test
 * can see the error toast and then the success path. NEWEST is the version expected in the update
 * dialog and in what the plug is told to install.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.milator.fragment.DeviceSettingsFragment;

import org.junit.Test;

import standin.Plug;

public class DeviceSettingsTest extends AppCase {

    private static final String NEWEST = "WeMo_WW_2.00.11100.PVT-OWRT-SNS";

    private void openSettings() {
        kitchen.start();
        startAtHome("Kitchen | Switch | on");
        clickRow(0);
        // Waits for the settings fragment itself to be shown, not just for the click to be
        // handled.
        waitFor(() -> host.getScreen() instanceof DeviceSettingsFragment);
    }

    private String text(int res, Object... args) {
        // Formats a string resource through the running activity, so expected texts match the
        // app's own wording and arguments.
        return host.getActivity().getString(res, args);
    }

    private String header() {
        // Reads the name in the screen's header view, which is separate from row 0, so a rename
        // can be checked in both places.
        return ((TextView) host.getScreen().getView().findViewById(R.id.head_view).findViewById(R.id.device_name))
                .getText().toString();
    }

    private void rename(String name) {
        // Row 0 on this screen is the name row; its dialog's view is the EditText that takes the
        // new name.
        clickRow(0);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        confirmDialog();
    }

    private void showFirmwareDialog() {
        clickRow(5);
        // The dialog counts as ready only once its message offers NEWEST.
        waitFor(() -> text(R.string.message_update_firmware, NEWEST).equals(host.getDialogMessage()));
    }

    @Test
    public void showsTheDetailsReadFromThePlug() {
        kitchen.setDescribesMetaInfo(false);
        openSettings();
        waitForRows("Name | Kitchen", "State | On", "ID | 221517K0101769", "Version | 94103E0A1B2C",
                "Remote access | Tap to enable", "Firmware | WeMo_WW_2.00.11057.PVT");
    }

    @Test
    public void renamesThePlugUnlessItRefuses() {
        openSettings();
        // With the action refused, the name must stay Kitchen both on the plug and in the header
        // after the error toast.
        kitchen.refuse("ChangeFriendlyName");
        rename("Pantry");
        waitFor(() -> host.isToastShown(R.string.error_name_change));
        assertEquals("Kitchen", kitchen.getFriendlyName());
        assertEquals("Kitchen", header());
        kitchen.allow("ChangeFriendlyName");
        rename("Pantry");
        waitFor(() -> "Pantry".equals(kitchen.getFriendlyName()) && "Pantry".equals(header())
                && "Name | Pantry".equals(host.getRows()[0]));
    }

    @Test
    public void switchesThePlugFromTheStateRow() {
        openSettings();
        clickRow(1);
        waitFor(() -> !kitchen.isOn() && "State | Off".equals(host.getRows()[1]));
    }

    @Test
    public void updatesToTheNewerFirmware() {
        openSettings();
        showFirmwareDialog();
        confirmDialog();
        waitFor(() -> NEWEST.equals(kitchen.getUpdateFirmwareVersion())
                && ("Firmware | " + text(R.string.updating_firm)).equals(host.getRows()[5]));
    }

    @Test
    public void reportsAnUnreachableListThenNoNewerFirmware() {
        // Replaces the kitchen plug with one already running NEWEST, so once the list loads
        // nothing newer can be offered.
        kitchen = new Plug(Plug.SOCKET, "Kitchen", "221517K0101769", "94103E0A1B2C", NEWEST, true);
        // The first firmware tap cannot get the list and shows the load error. After the list is
        // made available again, the second tap finds nothing newer.
        cloud.setFirmwareListAvailable(false);
        openSettings();
        clickRow(5);
        waitFor(() -> host.isToastShown(R.string.error_firmwares_load));
        cloud.setFirmwareListAvailable(true);
        clickRow(5);
        waitFor(() -> host.isToastShown(R.string.message_no_firmware));
    }

    @Test
    public void confirmFollowsTheLastDialogAlsoAfterRecreation() {
        openSettings();
        showFirmwareDialog();
        // Recreates the activity while the firmware dialog is open. The update must still go
        // through when the dialog is confirmed, and the remote-access tap afterwards checks that
        // the recreated screen still responds.
        host.getActivity().recreate();
        host.idle();
        confirmDialog();
        waitFor(() -> NEWEST.equals(kitchen.getUpdateFirmwareVersion()));
        clickRow(4);
        // The plug has a home id only after it has accepted remote access.
        waitFor(() -> kitchen.getHomeId() != null && host.isToastShown(R.string.message_remote_success));
    }
}
