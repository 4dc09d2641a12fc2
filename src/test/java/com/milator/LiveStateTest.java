/*
 * Checks live plug state in two ways. A physical press on the plug reaches its row on the home
 * list. A single RefreshTask run, on a device found by a real UPnP search, sends one state message
 * and hands the plug's serial to the scheduler for the next refresh.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.milator.utils.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.elrivik.upnpstack.upnp.ControlPoint;
import ru.elrivik.upnpstack.upnp.Device;
import unnamed.DeviceMessage;
import unnamed.RefreshTask;
import unnamed.UdnParser;
import unnamed.UpnpDevice;

public class LiveStateTest extends AppCase {

    @Test
    public void aPressOnThePlugShowsInItsRow() {
        kitchen.start();
        startAtHome("Kitchen | Switch | on");
        kitchen.press();
        waitForRows("Kitchen | Switch | off");
    }

    @Test
    public void aRefreshReportsThePlugsStateAndSchedulesTheNext() throws InterruptedException {
        kitchen.start();
        ControlPoint controlPoint = new ControlPoint();
        BlockingQueue<Device> found = new LinkedBlockingQueue<>();
        // Each search response's USN is parsed into a UDN to look the device up. The queue is a
        // blocking one so the test thread can wait for a listener call.
        controlPoint.addSearchResponseListener(p -> found.add(controlPoint.getDevice(UdnParser.parse(p.getUSN()))));
        controlPoint.start();
        controlPoint.search();
        // Up to 15 s for the first answer; null means the plug was never found.
        Device device = found.poll(15, TimeUnit.SECONDS);
        controlPoint.stop();
        assertNotNull(device);

        List<DeviceMessage> sent = new ArrayList<>();
        List<String> scheduled = new ArrayList<>();
        RefreshTask task = new UpnpDevice(device, sent::add, DeviceType.WEMO_SWITCH).getRefreshTask();
        // The scheduler is swapped for a list, so the next refresh is recorded instead of being
        // queued.
        task.setScheduler(scheduled::add);
        task.run();

        assertEquals(1, sent.size());
        assertEquals("ON", sent.get(0).getString("key_device_state"));
        // Exactly one refresh is scheduled, keyed by the plug's serial.
        assertEquals(List.of(kitchen.getSerial()), scheduled);
    }
}
