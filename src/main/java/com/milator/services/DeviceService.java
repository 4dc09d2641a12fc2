package com.milator.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.milator.recievers.NetworkStateReceiver;
import com.milator.recievers.NetworkStateReceiver.Connection;

import unnamed.ConnectionCallback;
import unnamed.DeviceController2;
import unnamed.NetworkHelper;
import unnamed.ServiceHandler;

/**
 * Background service for device management
 * 
 * 
 */
public class DeviceService extends Service implements ConnectionCallback {

	private ServiceHandler messageHandler;
	private Messenger messenger;
	private DeviceController2 connectionManager;
	/**
	 * Both values start as null, so the first connectivity broadcast after register always reaches
	 * onConnectionChanged.
	 */
	private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver(null, null);//начальное состояние сети

	@Override
	public void onConnectionChanged(Connection connection) {
		// Every change restarts the controller first. On the Wemo network it then searches; on
		// other internet it shuts down; with Wi-Fi elsewhere or no network it searches, then shuts
		// down.
		connectionManager.restart();
		if (NetworkHelper.getInstance().isConnectedToWemo()) {
			connectionManager.startSearch();
		} else {
			if (connection == Connection.INTERNET) {
				connectionManager.shutdown();
			} else {
				connectionManager.startSearch();
				connectionManager.shutdown();
			}
		}
	}

	public IBinder onBind(Intent arg0) {
		return messenger.getBinder();
	}

	public void onCreate() {
		super.onCreate();
		connectionManager = new DeviceController2();
		messageHandler = new ServiceHandler(connectionManager);
		messenger = new Messenger(messageHandler);
		networkReceiver.register(this, this);

	}

	public void onDestroy() {
		super.onDestroy();
		networkReceiver.unregister();
		connectionManager.setListener(null);
		connectionManager.stop();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
