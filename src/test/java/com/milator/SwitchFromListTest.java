/*
 * Switches the kitchen plug with its row's device_state toggle on the home list. The plug turns
 * off and the row shows off. When the plug refuses SetBinaryState, an offline toast appears and
 * the plug stays on.
 */
package com.milator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SwitchFromListTest extends AppCase {

    @Before
    public void listKitchen() {
        kitchen.start();
        startAtHome("Kitchen | Switch | on");
    }

    private void toggle() {
        row(0).findViewById(R.id.device_state).performClick();
    }

    @Test
    public void theToggleSwitchesThePlugAndTheRowShowsIt() {
        toggle();
        waitForRows("Kitchen | Switch | off");
        assertFalse(kitchen.isOn());
    }

    @Test
    public void aPlugThatRefusesTheSwitchGivesTheOfflineToast() {
        kitchen.refuse("SetBinaryState");
        toggle();
        waitFor(() -> host.isToastShown(R.string.error_offline_device));
        assertTrue(kitchen.isOn());
    }
}
