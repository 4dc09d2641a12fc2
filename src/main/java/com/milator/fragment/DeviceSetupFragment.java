/*
 * Guides the user through putting a device onto a home Wi-Fi network, as a stage machine held in
 * currentStage. Each time a content controller is set, runCurrentStage resumes the saved stage:
 * searching for a device, asking it for home networks, checking a pending connection, or showing
 * the connected result. Replies to sendRequest come back through handleSuccess and handleFailure,
 * which pick the device, fill the WifiListAdapter with networks, and move the stage forward or
 * back to the network search. Choosing a network leads through showPasswordDialog to onInput,
 * which sends the connect request.
 */
package com.milator.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milator.R;
import com.milator.dialogs.dialogfragments.GetPasswordFDialog;
import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;
import com.milator.utils.ProcessState;

import java.util.List;

import unnamed.AdvanceStageTask;
import unnamed.DeviceItem;
import unnamed.DeviceMessage;
import unnamed.DeviceRequest;
import unnamed.DeviceSession;
import unnamed.MessageListener;
import unnamed.SettingsOpenListener;
import unnamed.WifiListAdapter;
import unnamed.WifiNetwork;

public class DeviceSetupFragment extends AbstractFragment implements MessageListener {

    private static final String DEVICE_KEY = "device_key";
    private static final String SELECTED_WIFI_KEY = "selected_wifi_key";
    private static final String CURRENT_STAGE_KEY = "current_stage_key";
    private static final String HOME_UPDATING_KEY = "home_updating_key";

    // Setup stages, in the order they are passed through
    private static final int DEVICE_SEARCH_STAGE = 0;
    private static final int DEVICE_LIST_UPDATE_STAGE = 1;
    private static final int HOME_SEARCH_STAGE = 2;
    private static final int CONNECTING_STAGE = 3;
    private static final int CONNECTED_STAGE = 4;

    /**
     * Null until updateDeviceList finds an online item; isDeviceMatch guards against that.
     */
    private DeviceItem device;
    /**
     * True only while a full network search is running; updateHomeNetworks drops network lists
     * while it is false.
     */
    private boolean homeUpdating;
    private int currentStage;
    /**
     * The network chosen in the list; its fields fill the connect request, and resetSetup clears
     * it.
     */
    private WifiNetwork selectedNetwork;

    @Override
    protected BaseAdapter createAdapter() {
        return createListAdapter();
    }

    protected ArrayAdapter createListAdapter() {
        return new WifiListAdapter(getActivity());
    }

    @Override
    public void setContentController(DeviceSession contentController) {
        super.setContentController(contentController);
        runCurrentStage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh fragment starts at DEVICE_SEARCH_STAGE; a recreated one takes back all four
        // saved values, with device and selectedNetwork null when they were not saved.
        if (savedInstanceState == null) {
            currentStage = DEVICE_SEARCH_STAGE;
        } else {
            device = savedInstanceState.getParcelable(DEVICE_KEY);
            selectedNetwork = savedInstanceState.getParcelable(SELECTED_WIFI_KEY);
            currentStage = savedInstanceState.getInt(CURRENT_STAGE_KEY);
            homeUpdating = savedInstanceState.getBoolean(HOME_UPDATING_KEY);
        }
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        // The clicked row's network is kept so that onInput, called by the dialog or directly, can
        // read it.
        selectedNetwork = (WifiNetwork) l.getItemAtPosition(position);
        showPasswordDialog();
    }

    private void showPasswordDialog() {
        // A network whose encryption is "NONE" skips the dialog and connects with an empty
        // password.
        if ("NONE".equals(selectedNetwork.getEncryption())) {
            onInput("");
        } else {
            GetPasswordFDialog dialog = new GetPasswordFDialog();
            Bundle bundle = new Bundle();
            bundle.putString("ssid_key", selectedNetwork.getSsid());
            // The tag lets the password dialog hand the entered text back to this fragment's
            // onInput.
            bundle.putString("fragment_tag", getTag());
            dialog.setArguments(bundle);
            dialog.show(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onInput(String password) {
        // Passing false sends the request without starting a new search, and makes
        // updateHomeNetworks ignore network lists while connecting.
        requestHomeNetworks(false);
        showProgressMessage(getString(R.string.progress_connecting_network, selectedNetwork.getSsid()));
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_CONNECT);
        request.putString("key_ssid", selectedNetwork.getSsid());
        request.putString("key_auth_type", selectedNetwork.getSecurity());
        request.putInt("key_channel", selectedNetwork.getChannel());
        request.putString("key_encrypt", selectedNetwork.getEncryption());
        request.putString("key_password", password);
        sendRequest(request);
        // Once the stage is CONNECTING_STAGE, a recreated fragment comes back through the
        // REQUEST_CONNECT_STATE check.
        currentStage = CONNECTING_STAGE;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.header_device_setup;
    }

    @Override
    protected void handleSuccess(DeviceMessage message) {
        switch (message.getType()) {
            case REQUEST_DEVICE_LIST:
                updateDeviceList((List<DeviceItem>) message.getList("key_device_list"));
                break;
            // A requested network list and one pushed by the device are handled the same way.
            case REQUEST_GET_HOME_NETWORKS:
            case RESPONSE_HOME_NETWORKS:
                updateHomeNetworks((List<WifiNetwork>) message.getList("key_home_networks"));
                break;
            case REQUEST_CONNECT_STATE:
                handleConnectState(message);
                break;
            case REQUEST_CONNECT:
                // Same steps as SUCCESS in handleConnectState: the stage becomes CONNECTED_STAGE
                // before AdvanceStageTask is posted.
                currentStage = CONNECTED_STAGE;
                showContent();
                post(new AdvanceStageTask(this));
                Toast.makeText(getActivity(), R.string.message_connection_success, Toast.LENGTH_LONG).show();
                break;
            // State and MAC replies only update the held item; nothing on screen is refreshed,
            // since the list shows networks.
            case REQUEST_GET_STATE:
            case REQUEST_SET_STATE:
                updateDeviceState(message.getString("key_device_id"), DeviceState.valueOf(message.getString("key_device_state")));
                break;
            case RESPONSE_MAC_RECIEVED:
                updateDeviceMac(message.getString("key_device_id"), message.getString("device_mac"));
                break;

        }
    }

    private void updateDeviceState(String deviceId, DeviceState state) {
        if (isDeviceMatch(deviceId)) {
            device.setState(state);
        }
    }

    private void updateDeviceMac(String deviceId, String mac) {
        if (isDeviceMatch(deviceId)) {
            device.setMacAddress(mac);
        }
    }

    /**
     * Only DEVICE_SEARCH_STAGE moves the stage forward here; the other stages change in the reply
     * handlers. DEVICE_LIST_UPDATE_STAGE repeats the device list request without a progress
     * message, and a fragment recreated after the first search resumes there.
     */
    private void runCurrentStage() {
        switch (currentStage) {
            case DEVICE_SEARCH_STAGE:
                showProgressMessage(getString(R.string.progress_searching_device));
                getView().findViewById(R.id.head_view).setVisibility(View.GONE);
                sendRequest(new DeviceRequest(MessageType.REQUEST_DEVICE_LIST));
                currentStage = DEVICE_LIST_UPDATE_STAGE;
                break;
            case DEVICE_LIST_UPDATE_STAGE:
                getView().findViewById(R.id.head_view).setVisibility(View.GONE);
                sendRequest(new DeviceRequest(MessageType.REQUEST_DEVICE_LIST));
                break;
            case HOME_SEARCH_STAGE:
                showDeviceHeader();
                sendRequest(new DeviceRequest(MessageType.REQUEST_GET_HOME_NETWORKS));
                break;
            case CONNECTING_STAGE:
                showDeviceHeader();
                sendRequest(new DeviceRequest(MessageType.REQUEST_CONNECT_STATE));
                break;
            case CONNECTED_STAGE:
                showDeviceHeader();
                // Once connected, only the header stays and the network list is hidden.
                getView().findViewById(R.id.list).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Without a device, each online item is taken in turn and the loop does not stop, so the last
     * online item is kept and the stage becomes HOME_SEARCH_STAGE. With no online item nothing
     * changes and the stage stays at DEVICE_LIST_UPDATE_STAGE. With a device already chosen, only
     * the entry with the same id replaces it and redraws the header.
     */
    private void updateDeviceList(List<DeviceItem> deviceList) {
        if (device == null) {
            for (DeviceItem deviceItem : deviceList) {
                if (deviceItem.isOnline()) {
                    device = deviceItem;
                    requestHomeNetworks(true);
                    showDeviceHeader();
                    currentStage = HOME_SEARCH_STAGE;
                }
            }
        } else {
            for (DeviceItem deviceItem : deviceList) {
                if (device.getId().equals(deviceItem.getId())) {
                    device = deviceItem;
                    showDeviceHeader();
                }
            }
        }
    }

    private void showDeviceHeader() {
        View view = getView();
        // getView is null when no view exists, and the header is then skipped; device must already
        // be set here.
        if (view != null) {
            view.findViewById(R.id.device_setup).setOnClickListener(new SettingsOpenListener(this));
            ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
            ((TextView) view.findViewById(R.id.device_type)).setText(device.getType().getDeviceDescription());
            ((ImageView) view.findViewById(R.id.device_icon)).setBackgroundResource(device.getType().getDeviceHeaderIcon());
            view.findViewById(R.id.head_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing true starts a fresh search behind a progress message; passing false only sends
     * "false", so network lists that arrive later are ignored.
     */
    private void requestHomeNetworks(boolean update) {
        homeUpdating = update;
        if (update) {
            showProgressMessage(getString(R.string.progress_searching_networks));
        }
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_HOME_NETWORKS_STATE);
        request.putString("key_start_update", "" + update);
        sendRequest(request);
    }

    /**
     * Replaces the list contents with the reply; an empty reply keeps the searching progress
     * message up instead of showing an empty list.
     */
    private void updateHomeNetworks(List<WifiNetwork> homeNetworks) {
        if (homeUpdating) {
            WifiListAdapter wifiListAdapter = (WifiListAdapter) getAdapter();
            wifiListAdapter.clear();
            for (WifiNetwork wifiNetwork : homeNetworks) {
                wifiListAdapter.add(wifiNetwork);
            }
            wifiListAdapter.notifyDataSetChanged();
            if (wifiListAdapter.isEmpty()) {
                showProgressMessage(getString(R.string.progress_searching_networks));
            } else {
                showContent();
            }
        }
    }

    private boolean isDeviceMatch(String id) {
        // Null-safe because state and MAC replies can arrive before any device is chosen.
        return device != null && device.getId().equals(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (device != null) {
            outState.putParcelable(DEVICE_KEY, device);
        }
        if (selectedNetwork != null) {
            outState.putParcelable(SELECTED_WIFI_KEY, selectedNetwork);
        }
        // The stage and homeUpdating are always written; device and selectedNetwork only when set,
        // so onCreate reads missing ones back as null.
        outState.putInt(CURRENT_STAGE_KEY, currentStage);
        outState.putBoolean(HOME_UPDATING_KEY, homeUpdating);
    }

    @Override
    protected void handleFailure(DeviceMessage message) {
        switch (message.getType()) {
            case RESPONSE_HOME_NETWORKS:
                ((ArrayAdapter) getAdapter()).clear();
                showProgressMessage(getString(R.string.progress_searching_networks));
                break;
            case REQUEST_CONNECT:
                // A failed connect drops the chosen network and starts a new network search at
                // HOME_SEARCH_STAGE.
                resetSetup();
                break;
        }
        Toast.makeText(getActivity(), message.getOperationMessage(), Toast.LENGTH_LONG).show();
    }

    private void handleConnectState(DeviceMessage message) {
        // valueOf throws on an unknown name. States other than FAIL and SUCCESS change nothing.
        // SUCCESS moves to CONNECTED_STAGE, as a direct REQUEST_CONNECT success does.
        ProcessState state = ProcessState.valueOf(message.getString("key_connection_state"));
        switch (state) {
            case FAIL:
                resetSetup();
                Toast.makeText(getActivity(), message.getOperationMessage(), Toast.LENGTH_LONG).show();
                break;
            case SUCCESS:
                currentStage = CONNECTED_STAGE;
                showContent();
                post(new AdvanceStageTask(this));
                Toast.makeText(getActivity(), R.string.message_connection_success, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Shared by a failed REQUEST_CONNECT and a FAIL connect state. showContent first replaces the
     * connecting progress, then requestHomeNetworks(true) shows the searching one.
     */
    private void resetSetup() {
        showContent();
        selectedNetwork = null;
        requestHomeNetworks(true);
        currentStage = HOME_SEARCH_STAGE;
    }

    /**
     * Static entry that runs the current stage again; e.g. with CONNECTED_STAGE set, it shows the
     * header and hides the list.
     */
    public static void advanceStage(DeviceSetupFragment deviceSetupFragment) {
        deviceSetupFragment.runCurrentStage();
    }

    /**
     * Static read access to the chosen device, which is null before one is found.
     */
    public static DeviceItem getDevice(DeviceSetupFragment deviceSetupFragment) {
        return deviceSetupFragment.device;
    }
}
