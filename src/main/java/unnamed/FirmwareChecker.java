/*
 * Answers firmware check and update requests, replying through the sender with DeviceMessage
 * objects. A check made while the cache is empty and no load is running schedules a
 * FirmwaresLoader on a single-thread executor. That loader's onFirmwaresLoaded callback fills the
 * cache and checks the currently selected device, and later checks read the cache directly. Update
 * tasks go to the same executor, so loads and updates run one at a time in the order they were
 * submitted. setDeviceRegistry must be called before any request, because every device lookup goes
 * through the registry.
 */
package unnamed;

import android.os.Bundle;

import com.milator.R;
import com.milator.services.device.command.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirmwareChecker implements FirmwaresListener {

    private final DeviceResponseHandler sender;

    private DeviceManager deviceRegistry;

    /**
     * Cache of FirmwareInfo keyed by firmware type; entries are only ever added, never cleared.
     */
    private final Map firmwares;

    private final ExecutorService executor;

    /**
     * True from scheduling a load until its callback finishes; check requests arriving meanwhile
     * get no reply of their own.
     */
    private boolean loading;

    private DeviceInfo currentDevice;

    public FirmwareChecker(final DeviceResponseHandler sender) {
        firmwares = new HashMap();
        loading = false;
        this.sender = sender;
        executor = Executors.newSingleThreadExecutor();
    }

    private DeviceInfo findDevice(final MessageType type, final String deviceId) {
        final DeviceInfo device = deviceRegistry.findDevice(deviceId);
        if (device == null) {
            sendError(type, R.string.error_offline_device);
        } else if (device.getFirmwareVersion() == null || device.getFirmwareVersion().length() <= 0) {
            sendError(type, R.string.error_firmware_receive);
            return null;
        } else if(device.isFirmwareUpdating()) {
            sendError(type, R.string.error_firmware_already_updating);
            return null;
        }
        return device;
    }

    private void startFirmwareLoading() {
        loading = true;
        executor.execute(new FirmwaresLoader(this));
    }

    private void sendError(final MessageType type, final int errorMessage) {
        final DeviceMessage result = new DeviceMessage(type);
        result.setResult(false);
        result.setOperationMessage(errorMessage);

        sender.send(result);
    }

    private boolean selectDevice(final String deviceId) {
        final DeviceInfo device = findDevice(MessageType.REQUEST_CHECK_FIRMWARE, deviceId);
        if (device == null) {
            return false;
        }
        currentDevice = device;

        return true;
    }

    private void checkFirmware() {
        final DeviceMessage result = new DeviceMessage(MessageType.REQUEST_CHECK_FIRMWARE);
        final FirmwareInfo firmware = (FirmwareInfo)firmwares.get(currentDevice.getType().getFirmwareType());
        // A device type with no cache entry gives result false with the check error message.
        result.setResult(firmware != null);
        result.setOperationMessage(R.string.error_firmware_check);
        result.putString("key_device_id", currentDevice.getSerial());
        // The version key is added only when the cached build number is higher, e.g. cached 1.2.7
        // against device 1.2.5.
        if (firmware != null && firmware.isNewerThan(currentDevice.getFirmwareVersion())) {
            result.putString("device_fimware_version", firmware.getVersion());
        }
        sender.send(result);
    }

    public void onCheckFirmware(final Bundle data) {
        // The device is selected even while a load runs, so that load's callback checks the most
        // recently selected device.
        if (selectDevice(data.getString("key_device_id")) && !loading) {
            if (firmwares.isEmpty()) {
                startFirmwareLoading();
            } else {
                checkFirmware();
            }
        }
    }

    public void setDeviceRegistry(final DeviceManager deviceRegistry) {
        this.deviceRegistry = deviceRegistry;
    }

    @Override
    public void onFirmwaresLoaded(final Map newFirmwares) {
        if (newFirmwares.isEmpty()) {
            final DeviceMessage result = new DeviceMessage(MessageType.REQUEST_CHECK_FIRMWARE);
            result.setResult(false);
            result.setOperationMessage(R.string.error_firmwares_load);
            sender.send(result);
        } else {
            synchronized (newFirmwares) {
                firmwares.putAll(newFirmwares);
            }
            // checkFirmware dereferences currentDevice, so it must run before the field is
            // cleared.
            checkFirmware();
            currentDevice = null;
        }
        // Reset in both branches so the next check request can start another load after an empty
        // result.
        loading = false;
    }

    public void updateFirmware(final Bundle data) {
        final DeviceInfo device = findDevice(MessageType.REQUEST_UPDATE_FIRMWARE, data.getString("key_device_id"));
        if (device != null) {
            // Only the cache is consulted; if no load has filled it yet, the update fails with the
            // check error.
            final FirmwareInfo firmware = (FirmwareInfo) firmwares.get(device.getType().getFirmwareType());
            if (firmware == null) {
                sendError(MessageType.REQUEST_UPDATE_FIRMWARE, R.string.error_firmware_check);
            } else {
                executor.execute(device.createFirmwareUpdateTask(firmware.getVersion(), firmware.getSignature(), firmware.getUrl()));
            }
        }
    }
}
