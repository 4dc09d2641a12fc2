/*
 * Routes each incoming DeviceRequest by its type to the home network scanner, the device manager
 * or the firmware checker, and relays their messages to one replaceable listener. The controller
 * is itself the response handler given to all three, so their messages come back through send,
 * which drops them once stop has run. One lock guards the listener and the swap of the manager.
 * restart builds a fresh manager and points the scanner and the firmware checker at it, but it
 * does not undo stop.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceController2 implements DeviceResponseHandler {

    private DeviceManager manager;
    private final HomeNetworksScanner networksScanner;
    private final FirmwareChecker firmwareHandler;
    private final Object lock = new Object();
    /**
     * Set by stop and never cleared, not even by restart, so from then on every message is
     * discarded.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private DeviceResponseHandler listener;

    /**
     * Delivery and setListener share the lock, so a message never reaches a listener that has
     * already been replaced. With no listener set, the message is dropped.
     */
    private void notifyListener(DeviceMessage mess) {
        synchronized (lock) {
            if (listener != null) {
                listener.send(mess);
            }
        }
    }

    public DeviceController2() {
        manager = new DeviceManager(this);
        networksScanner = new HomeNetworksScanner(this, manager);
        firmwareHandler = new FirmwareChecker(this);
        firmwareHandler.setDeviceRegistry(manager);
    }

    public void stop() {
        synchronized (lock) {
            stopped.set(true);
            networksScanner.stopScanning();
            manager.shutdownExecutor();
        }
    }

    /**
     * Request types not listed here fall to default and are ignored, and no reply is sent for
     * them.
     */
    public void handleRequest(DeviceRequest request) {
        switch (request.getType()) {
            case REQUEST_HOME_NETWORKS_STATE:
                networksScanner.onScanRequest(request.getData());
                break;
            case REQUEST_GET_HOME_NETWORKS:
                networksScanner.sendNetworks();
                break;
            case REQUEST_CONNECT:
                manager.connect(request.getData());
                break;
            case REQUEST_DEVICE_LIST:
                manager.sendDeviceList();
                break;
            case REQUEST_FORSE_SEARCH:
                // A forced search clears every known device and wakes discovery. It does not
                // itself start a new scan.
                manager.reset();
                break;
            case REQUEST_SET_STATE:
                manager.setDeviceState(request.getData());
                break;
            case REQUEST_SET_NAME:
                manager.setDeviceName(request.getData());
                break;
            case REQUEST_REMOTE_ACCESS:
                manager.setRemoteAccess(request.getData());
                break;
            case REQUEST_GET_STATE:
                manager.getDeviceState(request.getData());
                break;
            case REQUEST_CONNECT_STATE:
                manager.getConnectionState();
                break;
            case REQUEST_CHECK_FIRMWARE:
                firmwareHandler.onCheckFirmware(request.getData());
                break;
            case REQUEST_UPDATE_FIRMWARE:
                firmwareHandler.updateFirmware(request.getData());
                break;
            default:
                break;
        }
    }

    public void setListener(DeviceResponseHandler value) {
        synchronized (lock) {
            listener = value;
        }
    }

    @Override
    public void send(DeviceMessage mess) {
        if (!stopped.get()) {
            notifyListener(mess);
        }
    }

    /**
     * The old manager's pool, refresh, subscriptions and discovery are stopped before its
     * replacement is built. The scanner and firmware checker are then repointed so that they use
     * the new registry.
     */
    public void restart() {
        synchronized (lock) {
            networksScanner.stopScanning();
            manager.shutdownExecutor();
            manager = new DeviceManager(this);
            networksScanner.setDeviceRegistry(manager);
            firmwareHandler.setDeviceRegistry(manager);
        }
    }

    public void startSearch() {
        synchronized (lock) {
            // This only records the request and wakes the discovery thread, where the search
            // actually runs.
            manager.startSearch();
        }
    }

    public void startRemoteSearch() {
        synchronized (lock) {
            manager.startRemoteSearch();
        }
    }
}
