/*
 * Single-method callback that is handed a NetworkStateReceiver Connection value when the
 * connection changes.
 */
package unnamed;

import com.milator.recievers.NetworkStateReceiver.Connection;

public interface ConnectionCallback {

	public void onConnectionChanged(Connection connection);

}
