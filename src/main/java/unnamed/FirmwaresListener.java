/*
 * Callback that receives the firmware entries a load produced, keyed by firmware type.
 */
package unnamed;

import java.util.Map;

public interface FirmwaresListener {
    void onFirmwaresLoaded(Map firmwares);
}
