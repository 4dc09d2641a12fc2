/*
 * Single activity that hosts the device screens, keeps DeviceService running while it is open, and
 * hands the service's session to the fragment on top of the back stack. onCreate restores the last
 * ssid and connection and may start the service; onResume binds the service and registers the
 * network receiver, and onPause undoes both. Network changes arrive in onConnectionChanged, which
 * shows a dialog or pushes a screen. A connected session, a back stack change or a REQUEST_CLIENT
 * request attaches the session to the top fragment, and a disconnect detaches it.
 */
package com.milator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;

import com.milator.dialogs.dialogfragments.NeedConnectionFDialog;
import com.milator.dialogs.dialogfragments.NeedLocalFDialog;
import com.milator.fragment.AbstractFragment;
import com.milator.fragment.DeviceControlFragment;
import com.milator.fragment.DeviceSettingsFragment;
import com.milator.fragment.DeviceSetupFragment;
import com.milator.recievers.NetworkStateReceiver;
import com.milator.recievers.NetworkStateReceiver.Connection;
import com.milator.services.DeviceService;

import unnamed.ConnectionCallback;
import unnamed.DeviceServiceConnection;
import unnamed.DeviceServiceListener;
import unnamed.FragmentRequester;
import unnamed.FragmentTransaction;
import unnamed.HomeSettings;
import unnamed.NetworkHelper;

public class MainActivity extends FragmentActivity implements
        ConnectionCallback, DeviceServiceListener, FragmentRequester, FragmentManager.OnBackStackChangedListener {

    /**
     * Holds the service session; it is bound only between onResume and onPause, and handed out
     * only while it reports connected.
     */
    private final DeviceServiceConnection serviceConnection = new DeviceServiceConnection();

    private NetworkStateReceiver networkReceiver;
    private Connection connection;
    private String ssid;

    /**
     * A null fragment or an unconnected session leaves the fragment unchanged, so it keeps
     * whatever controller it already had.
     */
    private void attachFragment(AbstractFragment fragment) {
        if (fragment != null && serviceConnection.getSession().isConnected()) {
            fragment.setContentController(serviceConnection.getSession());
        }
    }

    private void dismissDialog(FragmentManager fragmentManager, String fragmentTag) {
        DialogFragment oldFragment = (DialogFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (oldFragment != null) {
            oldFragment.dismiss();
        }
    }

    private void replaceFragment(Fragment deviceFragment) {
        // The timestamp serves as both the fragment tag and the back stack entry name, which is
        // how getCurrentFragment finds the top fragment. Using add instead of replace keeps
        // earlier screens underneath, and they show again when the stack pops.
        String tag = "" + System.currentTimeMillis();
        android.support.v4.app.FragmentTransaction transactionBuilder = getSupportFragmentManager().beginTransaction();
        if (deviceFragment instanceof DeviceSettingsFragment) {
            transactionBuilder.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);
        }

        transactionBuilder.add(R.id.fragment_content, deviceFragment, tag).addToBackStack(tag)
                .commit();
    }

    private boolean isBackStackEmpty() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * Returns null on an empty back stack; the cast requires every fragment pushed through
     * replaceFragment to be an AbstractFragment.
     */
    private AbstractFragment getCurrentFragment() {
        AbstractFragment result = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        if (count > 0) {
            result = (AbstractFragment) fragmentManager.findFragmentByTag(
                    fragmentManager.getBackStackEntryAt(count - 1).getName());
        }

        return result;
    }

    private void clearCurrentFragmentListener() {
        AbstractFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setContentController(null);
        }
    }

    @Override
    public void request(FragmentTransaction transaction) {
        // REPLACE pushes the supplied fragment. REQUEST_CLIENT, which each AbstractFragment sends
        // in onResume, gets the session if it is connected. Other actions are ignored.
        switch (transaction.getAction()) {
            case REPLACE:
                Fragment deviceFragment = (Fragment) transaction.getArgument("key_fragment_id");
                replaceFragment(deviceFragment);
                break;
            case REQUEST_CLIENT:
                AbstractFragment fragment = (AbstractFragment) transaction.getArgument("key_fragment");
                attachFragment(fragment);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionChanged(Connection connection) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Dialogs left from the previous state are closed before the new state decides what to
        // show.
        dismissDialog(fragmentManager, "basic_dialog_fragemnt");
        dismissDialog(fragmentManager, "connection_dialog");

        // Order matters. With no connection only the non-cancelable prompt appears. A Wemo
        // connection is tested before INTERNET and gets the setup screen. Internet-only shows the
        // local-network hint unless HomeSettings turns it off. Every connected case pushes a new
        // screen over the existing ones.
        if (connection == Connection.NONE) {
            NeedConnectionFDialog noConnectionDialog = new NeedConnectionFDialog();
            noConnectionDialog.show(fragmentManager, "connection_dialog");
        } else if (NetworkHelper.getInstance().isConnectedToWemo()) {
            replaceFragment(new DeviceSetupFragment());
        } else if (connection == Connection.INTERNET) {
            if (!HomeSettings.getInstance().isDontShowLocalDialog()) {
                NeedLocalFDialog localDialog = new NeedLocalFDialog();
                localDialog.show(fragmentManager, "connection_dialog");
            }
            replaceFragment(new DeviceControlFragment());
        } else {
            replaceFragment(new DeviceControlFragment());
        }
    }

    @Override
    public void onConnected() {
        attachFragment(getCurrentFragment());
    }

    @Override
    public void finish() {
        // Stopping DeviceService here ties the service to the activity, which onBackPressed
        // finishes from any screen except settings.
        Intent service = new Intent(getApplicationContext(), DeviceService.class);
        stopService(service);
        super.finish();
    }

    /**
     * A screen that closes hands the session back to the one underneath it.
     */
    @Override
    public void onBackStackChanged() {
        attachFragment(getCurrentFragment());
    }

    @Override
    public void onDisconnected() {
        clearCurrentFragmentListener();
    }

    @Override
    public void onBackPressed() {
        // Settings screens pop back to the screen below; from any other screen, back closes the
        // activity.
        AbstractFragment fragment = getCurrentFragment();
        if (fragment instanceof DeviceSettingsFragment) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState != null) {
            ssid = savedInstanceState.getString("ssid_key");
            String name = savedInstanceState.getString("connection_key");
            connection = name == null ? null : Connection.valueOf(name);
        }

        // super.onCreate has already restored saved fragments, so an empty back stack marks a
        // fresh start, and only then is the service started.
        if (isBackStackEmpty()) {
            Intent deviceService = new Intent(getApplicationContext(), DeviceService.class);
            startService(deviceService);
        }
        if (networkReceiver == null) {
            networkReceiver = new NetworkStateReceiver(connection, ssid);
        }
    }

    @Override
    protected void onPause() {
        serviceConnection.unbind(this);
        networkReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        serviceConnection.bind(this, this);
        networkReceiver.register(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values come from the receiver at save time and only non-null ones are written; onCreate
        // reads a missing key back as null.
        ssid = networkReceiver.getNetworkId();
        connection = networkReceiver.getConnection();

        if (ssid != null) {
            outState.putString("ssid_key", ssid);
        }
        if (connection != null) {
            outState.putString("connection_key", connection.name());
        }
    }

}
