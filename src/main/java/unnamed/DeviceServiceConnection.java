/*
 * Binds to DeviceService, opens the shared DeviceSession when the binder arrives and reports
 * connects and disconnects to one listener. The bound flag gates the callbacks, so a binder
 * delivered after unbind is ignored. unbind closes the session before unbinding, which sends the
 * unregister message while the service can still be reached.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milator.services.DeviceService;

public class DeviceServiceConnection implements ServiceConnection {

	private DeviceServiceListener listener;
	private final DeviceSession session = new DeviceSession();
	private boolean bound;

	public DeviceSession getSession() {
		return session;
	}

	public void unbind(Context context) {
		if (bound) {
			session.close();
			context.unbindService(this);
			bound = false;
		}
	}

	public void bind(Context context, DeviceServiceListener listener) {
		this.listener = listener;
		Intent i = new Intent(context, DeviceService.class);
		context.bindService(i, this, Context.BIND_AUTO_CREATE);
		// bound is set right after bindService, without checking its return value.
		bound = true;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		if (bound) {
			session.open(service);

			if (listener != null) {
				listener.onConnected();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (listener != null) {
			listener.onDisconnected();
		}
		// Keeps the listener while still bound, so a later reconnect is reported to it.
		if (!bound) {
			listener = null;
		}
		session.disconnect();
	}

}
