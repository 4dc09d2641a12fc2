/*
 * Runs UPnP discovery on its own thread. run starts the control point, then loops: it performs any
 * requested SSDP or remote search, then waits up to two minutes or until woken. When the loop ends
 * it stops the control point. Search responses and notify packets are resolved to a device through
 * the UDN in their USN, and they reach the listener only when the device's type maps to a
 * DeviceType. The first wake starts the thread and later wakes only end the wait; stop sets a flag
 * and wakes the thread so that the loop exits.
 */
package unnamed;

import com.milator.utils.DeviceType;

import ru.elrivik.upnpstack.upnp.ControlPoint;
import ru.elrivik.upnpstack.upnp.Device;
import ru.elrivik.upnpstack.upnp.ssdp.SSDPPacket;

public class DeviceDiscovery implements SearchResponseListener, NotifyListener, Runnable {

    private final ControlPoint controlPoint;
    private final Thread thread;

    /**
     * Both request flags are set by requestScan and never cleared. Once a search is requested, it
     * repeats on every pass of the loop.
     */
    private boolean remoteSearchRequested;
    private boolean searchRequested;
    private boolean wakeRequested;
    private final DeviceListener listener;
    /**
     * running tells wake whether the thread has already been started, because a Thread may be
     * started only once.
     */
    private volatile boolean running;
    private volatile boolean stopped;

    private void startControlPoint() {
        controlPoint.addSearchResponseListener(this);
        controlPoint.addNotifyListener(this);
        controlPoint.setNMPRMode(true);
        controlPoint.start();
    }

    private void runPeriodicTasks() {
        if (searchRequested) {
            controlPoint.search();
        }

        if(remoteSearchRequested) {
            // run is called directly, so the remote search blocks this thread, and the wait begins
            // only after it finishes.
            new RemoteSearchTask(listener).run();
        }
    }

    /**
     * 120000 ms is two minutes. A wake or stop that came while the tasks ran skips the wait. An
     * interrupt is swallowed, and the loop simply checks stopped again.
     */
    private void waitForWake() {
        synchronized (thread) {
            try {
                if (!wakeRequested && !stopped) {
                    thread.wait(120000);
                }
            } catch (InterruptedException e) {
            }
            wakeRequested = false;
        }
    }

    private void stopControlPoint() {
        controlPoint.removeSearchResponseListener(this);
        controlPoint.removeNotifyListener(this);
        controlPoint.stop();
    }

    public void wake() {
        if (running) {
            synchronized (thread) {
                wakeRequested = true;
                thread.notifyAll();
            }
        } else {
            running = true;
            thread.start();
        }
    }

    @Override
    public void onSearchResponse(SSDPPacket packet) {
        // Responses whose device type has no DeviceType mapping are ignored.
        String uuid = UdnParser.parse(packet.getUSN());

        Device device = controlPoint.getDevice(uuid);
        DeviceType type = DeviceType.byLocalType(device.getDeviceType());
        if (type != null) {
            listener.onDeviceFound(device, type);
        }
    }

    public void requestScan(boolean useSsdp) {
        if(useSsdp) {
            // Both flags can end up set, and then each pass runs both searches.
            searchRequested = true;
        } else {
            remoteSearchRequested = true;
        }
        wake();
    }

    public void stop() {
        // The flag is set before notifying, so a woken wait sees it at once. If the thread was
        // never started, nothing is running to stop.
        stopped = true;
        synchronized (thread) {
            thread.notifyAll();
        }
    }

    @Override
    public void onNotify(SSDPPacket packet) {
        String uuid = UdnParser.parse(packet.getUSN());
        Device device = controlPoint.getDevice(uuid);
        DeviceType type = DeviceType.byLocalType(device.getDeviceType());
        if (type != null) {
            // A byebye packet reports the device as gone. Any other notify counts as found, and
            // the manager ignores serials it already holds.
            if(packet.isByeBye()) {
                listener.onDeviceLost(device);
            } else {
                listener.onDeviceFound(device, type);
            }
        }
    }

    @Override
    public void run() {
        startControlPoint();

        while(!stopped) {
            runPeriodicTasks();
            waitForWake();
        }

        stopControlPoint();
    }

    public DeviceDiscovery(DeviceListener listener, ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        // The thread is created here but is started only by the first wake.
        this.thread = new Thread(this);
        this.listener = listener;
    }
}
