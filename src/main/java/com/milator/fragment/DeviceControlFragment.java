/*
 * Device list screen: it fills a DeviceListAdapter from the service's device list, toggles
 * devices, shows firmware, MAC and update progress for each device, and offers to turn remote
 * access off. Every time a session is attached it requests the full device list, and replies come
 * back through handleSuccess and handleFailure, keyed by message type. A state toggle takes two
 * round trips: requestDeviceState asks for the current state, and when that arrives setDeviceState
 * sends the inverse, whose reply updates the row. Tapping a row pushes a DeviceSettingsFragment
 * for that device through the host activity.
 */
package com.milator.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.milator.R;
import com.milator.fragment.command.FragmentAction;
import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;

import java.util.List;

import unnamed.DeviceController;
import android.support.v4.app.Fragment;
import unnamed.DeviceItem;
import unnamed.DeviceListAdapter;
import unnamed.DeviceMessage;
import unnamed.DeviceRequest;
import unnamed.DeviceSession;
import unnamed.DialogListener;
import unnamed.DisableRemoteClickListener;
import unnamed.FragmentTransaction;
import unnamed.HomeSettings;
import unnamed.RefreshClickListener;

public class DeviceControlFragment extends AbstractFragment implements DeviceController, DialogListener {

    /**
     * The remote access button appears only when HomeSettings holds a home id, and then it only
     * offers disabling; without a home id the button is removed from the layout with GONE.
     */
    private void updateRemoteButton(Button remoteButton) {
        if (HomeSettings.getInstance().hasHomeId()) {
            remoteButton.setOnClickListener(
                    new DisableRemoteClickListener(this));

            remoteButton.setText(getString(R.string.disable_remote_access));
            remoteButton.setVisibility(View.VISIBLE);
        } else {
            remoteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called with the state just read from a device. UNKNOWN marks the row offline and shows a
     * toast. Any other state sends REQUEST_SET_STATE with its inverse, so reading a state ends in
     * flipping it.
     */
    private void setDeviceState(String id, DeviceState state) {
        DeviceListAdapter deviceAdapter = (DeviceListAdapter) getAdapter();

        if (state == DeviceState.UNKNOWN) {
            deviceAdapter.updateState(id, DeviceState.UNKNOWN);
            Toast.makeText(getActivity(), "Device is offline.", Toast.LENGTH_LONG).show();
        } else {
            DeviceRequest request = new DeviceRequest(MessageType.REQUEST_SET_STATE);
            request.putString("key_device_id", id);
            request.putString("key_device_state", state.getInverseState().name());
            sendRequest(request);
        }
    }

    /**
     * Replaces the whole list instead of merging, then chooses between the empty state and the
     * list by the resulting count; each element must be a DeviceItem or the cast fails.
     */
    private void updateDeviceList(List<Parcelable> values) {
        DeviceListAdapter deviceAdapter = (DeviceListAdapter) getAdapter();
        deviceAdapter.clear();

        for (Parcelable value : values) {
            DeviceItem item = (DeviceItem) value;
            deviceAdapter.add(item);
        }
        deviceAdapter.notifyDataSetChanged();
        if (deviceAdapter.isEmpty()) {
            showEmptyState();
        } else {
            showContent();
        }
    }

    private void showRemoteAccessResult(boolean state) {
        if (state) {
            Toast.makeText(getActivity(), R.string.message_remote_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.message_remote_failed, Toast.LENGTH_LONG).show();
        }
        // The button is re-checked against HomeSettings after each remote access reply.
        View view = getView();
        Button btnRemoteAccess = (Button) view.findViewById(R.id.fragment_bottom_button);
        updateRemoteButton(btnRemoteAccess);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return createDeviceAdapter();
    }

    /**
     * Overridable factory; the adapter receives this fragment as its DeviceController.
     */
    protected ArrayAdapter createDeviceAdapter() {
        return new DeviceListAdapter(getActivity(), this);
    }

    @Override
    public void disableRemoteAccess() {
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_REMOTE_ACCESS);
        // The flag travels as the string false and comes back in the reply under the same key,
        // where handleSuccess parses it.
        request.putString("remote_state", String.valueOf(false));
        sendRequest(request);
    }

    /**
     * Requesting the list on every attach refreshes it after each resume, reconnect or return from
     * settings; with a null session, sendRequest drops the request.
     */
    @Override
    public void setContentController(DeviceSession contentController) {
        super.setContentController(contentController);
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_DEVICE_LIST);
        sendRequest(request);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View btnRefresh = view.findViewById(R.id.refresh_button);
        btnRefresh.setOnClickListener(new RefreshClickListener(this));

        final Button btnRemoteAccess = (Button) view.findViewById(R.id.fragment_bottom_button);
        updateRemoteButton(btnRemoteAccess);
    }

    /**
     * Confirming the dialog is taken as agreement to disable remote access.
     */
    @Override
    public void onDialogConfirm() {
        disableRemoteAccess();
    }

    @Override
    public void requestDeviceState(String id) {
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_GET_STATE);
        request.putString("key_device_id", id);

        sendRequest(request);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.header_device_control;
    }

    @Override
    protected void handleSuccess(DeviceMessage message) {
        DeviceListAdapter deviceAdapter = (DeviceListAdapter) getAdapter();

        // Types not listed here are ignored. Enum.valueOf throws if a reply carries a state name
        // that DeviceState lacks.
        switch (message.getType()) {
            case REQUEST_DEVICE_LIST:
                List<Parcelable> values = message.getList("key_device_list");
                updateDeviceList(values);
                break;
            case REQUEST_SET_STATE:
                String id = message.getString("key_device_id");
                String name = message.getString("key_device_state");
                DeviceState state = DeviceState.valueOf(name);
                deviceAdapter.updateState(id, state);
                break;
            case REQUEST_GET_STATE:
                String fID = message.getString("key_device_id");
                String stateName = message.getString("key_device_state");
                DeviceState fState = DeviceState.valueOf(stateName);
                setDeviceState(fID, fState);
                break;
            case RESPONSE_FIRMWARE_RECIEVED:
                String responseID = message.getString("key_device_id");
                String firmware = message.getString("device_fimware_version");
                deviceAdapter.updateFirmware(responseID, firmware);
                break;
            case RESPONSE_MAC_RECIEVED:
                String responseMessageID = message.getString("key_device_id");
                String mac = message.getString("device_mac");
                deviceAdapter.updateMacAddress(responseMessageID, mac);
                break;
            case REQUEST_UPDATE_FIRMWARE:
                String updatingId = message.getString("key_device_id");
                deviceAdapter.markUpdating(updatingId);
                break;
            case REQUEST_REMOTE_ACCESS:
                boolean status = Boolean.parseBoolean(message.getString("remote_state"));
                showRemoteAccessResult(status);
                break;
        }
    }

    @Override
    protected void handleFailure(DeviceMessage message) {
        String id;
        // Only a failed state read changes a row, by marking it UNKNOWN; every failure type shows
        // the reply's operation message.
        switch (message.getType()) {
            case REQUEST_GET_STATE:
                id = message.getString("key_device_id");
                ((DeviceListAdapter) getAdapter()).updateState(id, DeviceState.UNKNOWN);
                break;
        }
        Toast.makeText(getActivity(), message.getOperationMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FragmentTransaction transaction = new FragmentTransaction(FragmentAction.REPLACE);

        Fragment fragment = new DeviceSettingsFragment();

        Bundle bundle = new Bundle();
        // The clicked row's item is passed as the device argument, and the REPLACE request makes
        // MainActivity push the fragment with the settings animation.
        Parcelable item = (Parcelable) adapterView.getItemAtPosition(i);
        bundle.putParcelable("device", item);
        fragment.setArguments(bundle);
        transaction.putArgument("key_fragment_id", fragment);

        getActivityListener().request(transaction);
    }

}
