package com.milator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
