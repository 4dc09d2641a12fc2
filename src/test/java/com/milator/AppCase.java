/*
 * Base for Robolectric tests of the app. Before each test it builds a Cloud, starts it, builds two
 * Plugs tied to it and then a Host; after each test it stops the host, both plugs and the cloud.
 * Helpers start the host on a network and poll the host's state for up to 15000 ms, failing with
 * the host's own description or rows. Other helpers click list rows and the latest dialog, calling
 * host.idle after each click so queued work has run before the test checks the result.
 */
package com.milator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Cloud;
import standin.Host;
import standin.Plug;

/**
 * The app on its host with two plugs (Kitchen, on; Hall, off) and the cloud, all on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected static final String HOME = "HomeNet";

    protected Cloud cloud;
    protected Plug kitchen;
    protected Plug hall;
    protected Host host;

    @Before
    public void startStandIns() {
        cloud = new Cloud();
        // Only the kitchen plug is given an explicit firmware and networks to offer, HOME and an
        // open network named Cafe.
        kitchen = new Plug(Plug.SOCKET, "Kitchen", "221517K0101769", "94103E0A1B2C", Plug.DEFAULT_FIRMWARE, true)
                .addNetwork(HOME, 6, 80, "WPA2PSK", "AES").addNetwork("Cafe", 11, 40, "OPEN", "NONE").setCloud(cloud);
        hall = new Plug(Plug.LIGHT_SWITCH, "Hall", "221517K0101770", "94103E0A1B2D").setCloud(cloud);
        cloud.start();
        host = new Host();
    }

    @After
    public void stopAll() {
        host.stop();
        kitchen.stop();
        hall.stop();
        cloud.stop();
    }

    /**
     * Starts the app on the home Wi-Fi and waits until the list shows the given rows.
     */
    protected void startAtHome(String... rows) {
        host.setNetwork(HOME, false);
        host.start();
        waitForRows(rows);
    }

    protected void waitForRows(String... rows) {
        // The rows must match in both content and order; on timeout the message lists the rows
        // that were actually shown.
        assertTrue(java.util.Arrays.toString(host.getRows()),
                host.waitFor(() -> java.util.Arrays.asList(host.getRows()).equals(java.util.Arrays.asList(rows)), 15000));
    }

    protected void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue(host.describe(), host.waitFor(condition, 15000));
    }

    /**
     * The view of a row, as the list's adapter makes it, with its listeners.
     */
    protected View row(int position) {
        ListView list = host.getList();
        // Asks the adapter for a fresh view with no recycled view, so the row and its listeners
        // exist even if the ListView has laid nothing out.
        return list.getAdapter().getView(position, null, list);
    }

    protected void clickRow(int position) {
        ListView list = host.getList();
        list.performItemClick(row(position), position, position);
        host.idle();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void clickDialog(int button) {
        dialog().getButton(button).performClick();
        host.idle();
    }

    protected void confirmDialog() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
