/*
 * Drives the home list. Plugs started before the screen opens appear as "name | type | state"
 * rows, and no plugs gives the empty state. The refresh button must first empty the list and then
 * list the plug again.
 */
package com.milator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class DeviceListTest extends AppCase {

    @Test
    public void listsEachPlugWithItsNameTypeAndState() {
        kitchen.start();
        hall.start();
        startAtHome("Kitchen | Switch | on", "Hall | Light switch | off");
    }

    @Test
    public void showsTheEmptyStateWithoutPlugs() {
        startAtHome();
        waitFor(() -> host.describe().contains("empty: No devices found"));
    }

    @Test
    public void theRefreshButtonClearsTheListAndFindsThePlugsAgain() throws InterruptedException {
        kitchen.start();
        startAtHome("Kitchen | Switch | on");
        host.getScreen().getView().findViewById(R.id.refresh_button).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean cleared = false;
        // Wall-clock limit of 15 s; the loop ends sooner once the empty list has been seen and the
        // single row is back.
        long end = System.currentTimeMillis() + 15000;
        // One task at a time, so the emptied list is seen before the plug is listed again.
        while (!(cleared && Arrays.equals(host.getRows(), new String[] { "Kitchen | Switch | on" }))
                && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // Nothing queued on the main looper yet, so sleep briefly to let work posted later
                // arrive.
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
            // cleared latches: once any step left zero rows it stays true, even after the row
            // reappears.
            cleared |= host.getRows().length == 0;
        }
        assertTrue(host.describe(), cleared && host.getRows().length == 1);
    }
}
