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
	private DeviceController2 controller;
	/**
	 * Both values start as null, so the first connectivity broadcast after register always reaches
	 * onConnectionChanged.
	 */
	private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver(null, null);//начальное состояние сети

	@Override
	public void onConnectionChanged(Connection connection) {
		// Every change restarts the controller first. On the Wemo network it then searches; on
		// other internet it fetches the remote list; with Wi-Fi elsewhere or no network it searches,
		// then fetches the remote list.
		controller.restart();
		if (NetworkHelper.getInstance().isConnectedToWemo()) {
			controller.startSearch();
		} else {
			if (connection == Connection.INTERNET) {
				controller.startRemoteSearch();
			} else {
				controller.startSearch();
				controller.startRemoteSearch();
			}
		}
	}

	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public void onCreate() {
		super.onCreate();
		controller = new DeviceController2();
		messageHandler = new ServiceHandler(controller);
		messenger = new Messenger(messageHandler);
		networkReceiver.register(this, this);

	}

	public void onDestroy() {
		super.onDestroy();
		networkReceiver.unregister();
		controller.setListener(null);
		controller.stop();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
