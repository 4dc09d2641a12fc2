/*
 * A device reachable on the local network. It adds MAC and firmware replies, a refresh task, and
 * the reads still needed.
 */
package unnamed;

import java.util.List;

public interface LocalDevice extends DeviceInfo {

    public void handleMacResponse(String macAddress);

    public void handleFirmwareResponse(String firmwareVersion);

    public RefreshTask getRefreshTask();

    public List getPendingTasks();
}
