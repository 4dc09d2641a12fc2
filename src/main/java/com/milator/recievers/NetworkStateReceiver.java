/*
 * Tracks the device's connectivity from connectivity-change broadcasts, sorting it into Wi-Fi,
 * other internet (ethernet or mobile) or none, and also remembers the current Wi-Fi SSID from
 * NetworkHelper. register stores the callback and context and subscribes this receiver to the
 * broadcast. Each broadcast runs onReceive, which passes the type to updateConnection.
 * updateConnection calls the listener only when the type or the Wi-Fi SSID differs from what was
 * stored. unregister clears the listener and context, and does nothing if register was never
 * called.
 */
package com.milator.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import unnamed.ConnectionCallback;
import unnamed.NetworkHelper;

/**
 * Wrapper receiver for network status monitoring
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * <b>Network connection types.</b>
     *
     */
    public enum Connection {
        WI_FI, INTERNET, NONE;
    }

    private String networkId;
    private Connection connection;
    private ConnectionCallback listener;
    private Context context;

    public NetworkStateReceiver(Connection connection, String networkId) {
        this.networkId = networkId;
        this.connection = connection;
    }

    private void updateConnection(Connection newConnection) {
        boolean changed = false;
        // The stored connection may start as null from the constructor; equals on the new constant
        // then returns false, so the first broadcast always counts as a change.
        if (!newConnection.equals(this.connection)) {
            this.connection = newConnection;
            changed = true;
        }
        if (connection == Connection.WI_FI) {
            NetworkHelper networkManager = NetworkHelper.getInstance();
            String newSsid = networkManager.getCurrentSsid();
            // The SSID is compared even when the type is unchanged, so a move between two Wi-Fi
            // networks still notifies. For example, a stored null and a non-null current SSID mark
            // a change.
            if ((networkId == null && newSsid != null) || (networkId != null && !networkId.equals(newSsid))) {
                this.networkId = newSsid;
                changed = true;
            }
        }
        if (changed) {
            notifyListener(connection);
        }
    }

    private boolean isNetworkConnected(ConnectivityManager connectivityManager, int type) {
        NetworkInfo connectionInfo = connectivityManager.getNetworkInfo(type);
        // getNetworkInfo can return null when the device has no network of that type; that case is
        // treated as not connected.
        return (connectionInfo == null ? false : connectionInfo.isConnected());
    }

    private void notifyListener(Connection connection) {
        ConnectionCallback connectionCallback = listener;
        if (connectionCallback != null) {
            connectionCallback.onConnectionChanged(connection);
        }
    }

    public void unregister() {
        // A null context means the receiver is not registered, so a second call does not
        // unregister it twice.
        if (context != null) {
            context.unregisterReceiver(this);
            listener = null;
            context = null;
        }
    }

    public void register(Context context, ConnectionCallback listener) {
        this.listener = listener;
        this.context = context;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.context.registerReceiver(this, filter);
    }

    public String getNetworkId() {
        return networkId;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first, so it wins when mobile or ethernet is connected at the same
        // time.
        if (isNetworkConnected(connectivityManager, ConnectivityManager.TYPE_WIFI)) {
            updateConnection(Connection.WI_FI);
        } else if (isNetworkConnected(connectivityManager, ConnectivityManager.TYPE_ETHERNET)
                || isNetworkConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE)) {
            updateConnection(Connection.INTERNET);
        } else {
            updateConnection(Connection.NONE);
        }
    }

}
