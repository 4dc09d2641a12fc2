/*
 * Shows and edits the settings of one device handed in through the fragment arguments, listing
 * them with a SettingsAdapter under a header of name, type and icon. List clicks either open a
 * dialog or send a DeviceRequest through sendRequest. Replies come back through handleSuccess or
 * handleFailure, which match them by message type, and mostly by device id, before changing the
 * held DeviceItem and refreshing the adapter. dialogTag records which confirmation dialog is
 * pending, so the single onDialogConfirm callback can tell a remote-access confirm from a
 * firmware-update confirm, and it survives recreation through the instance state.
 */
package com.milator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milator.R;
import com.milator.dialogs.dialogfragments.RenameFDialog;
import com.milator.dialogs.dialogfragments.SingleMessageFDialog;
import com.milator.services.device.command.MessageType;
import com.milator.services.device.executor.local.state.DeviceState;

import java.util.List;

import unnamed.DeviceItem;
import unnamed.DeviceMessage;
import unnamed.DeviceRequest;
import unnamed.DialogListener;
import unnamed.HomeSettings;
import unnamed.MessageListener;
import unnamed.NetworkHelper;
import unnamed.SettingsAdapter;

public class DeviceSettingsFragment extends AbstractFragment implements MessageListener, DialogListener {

    /**
     * Argument key under which the caller must put the DeviceItem as a Parcelable; onCreateView
     * reads it without a null check.
     */
    private static final String DEVICE_KEY = "device";
    private DeviceItem device;
    /**
     * Holds "enable_remote_access_dialog", "firmware_update_dialog" or null; it is set before the
     * matching dialog is shown and read in onDialogConfirm.
     */
    private String dialogTag;

    @Override
    protected BaseAdapter createAdapter() {
        // Built from the current device field, so device has to be assigned before the adapter is
        // created.
        return new SettingsAdapter(getActivity(), device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read ahead of the super call so the field is already set for the adapter and for the
        // header lines below, which dereference it.
        device = (DeviceItem) getArguments().getParcelable(DEVICE_KEY);

        View result = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) result.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) result.findViewById(R.id.device_type)).setText(device.getType().getDeviceDescription());
        ((ImageView) result.findViewById(R.id.device_icon)).setBackgroundResource(device.getType().getDeviceHeaderIcon());
        return result;
    }

    @Override
    public void onInput(String input) {
        // Called with the text entered in the rename dialog opened at list position 0; the shown
        // name changes only once the REQUEST_SET_NAME reply reaches updateDeviceName.
        DeviceRequest request = new DeviceRequest(MessageType.REQUEST_SET_NAME);
        request.putString("key_device_id", device.getId());
        request.putString("key_device_name", input);
        sendRequest(request);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Positions other than 0, 1, 4 and 5 fall through the switch and do nothing.
        switch (position) {
            case 0:
                RenameFDialog renameFragment = new RenameFDialog();
                Bundle args = new Bundle();
                // The fragment tag lets the dialog route its input back to this fragment's
                // onInput.
                args.putString("fragment_tag", getTag());
                renameFragment.setArguments(args);
                renameFragment.show(getActivity().getSupportFragmentManager());
                break;
            case 1:
                // The state toggle takes two round trips: this request reads the current state,
                // and its reply triggers requestInverseState, which asks for the opposite one.
                DeviceRequest request = new DeviceRequest(MessageType.REQUEST_GET_STATE);
                request.putString("key_device_id", device.getId());
                sendRequest(request);
                // The row shows UNKNOWN until the replies arrive; the REQUEST_SET_STATE reply then
                // writes the real state through updateDeviceState.
                device.setState(DeviceState.UNKNOWN);
                getAdapter().notifyDataSetChanged();
                break;
            case 4:
                dialogTag = "enable_remote_access_dialog";
                String homeSsid = HomeSettings.getInstance().getHomeSsid();
                // The warning appears only when a home id is stored and the current SSID differs
                // from the home SSID, e.g. home "A" while connected to "B"; otherwise the request
                // goes out at once with no dialog.
                if (HomeSettings.getInstance().hasHomeId() && !homeSsid.equals(NetworkHelper.getInstance().getCurrentSsid())) {
                    SingleMessageFDialog remoteWarningDialog = new SingleMessageFDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("message_id_key", R.string.message_enable_remote_access);
                    bundle.putStringArray("message_args_key", new String[]{homeSsid});
                    bundle.putString("fragment_tag", getTag());
                    remoteWarningDialog.setArguments(bundle);
                    // Confirming the dialog comes back through onDialogConfirm, which branches on
                    // the dialogTag set above.
                    remoteWarningDialog.show(getActivity().getSupportFragmentManager(), "enable_remote_access_dialog");
                } else {
                    onDialogConfirm();
                }
                break;
            case 5:
                DeviceRequest firmwareRequest = new DeviceRequest(MessageType.REQUEST_CHECK_FIRMWARE);
                firmwareRequest.putString("key_device_id", device.getId());
                sendRequest(firmwareRequest);
                break;
        }
    }

    /**
     * Sends nothing when the device reported UNKNOWN, since there is no opposite state to ask for.
     */
    private void requestInverseState(String id, DeviceState lastState) {
        if (lastState != DeviceState.UNKNOWN) {
            DeviceRequest request = new DeviceRequest(MessageType.REQUEST_SET_STATE);
            request.putString("key_device_id", id);
            request.putString("key_device_state", lastState.getInverseState().name());
            sendRequest(request);
        }
    }

    /**
     * Ignores replies for other device ids; besides the list row it rewrites the header TextView,
     * which onCreateView filled only once.
     */
    private void updateDeviceName(String id, String name) {
        if (device.getId().equals(id)) {
            device.setName(name);
            getAdapter().notifyDataSetChanged();
            ((TextView) getView().findViewById(R.id.device_name)).setText(device.getName());
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.header_device_settings;
    }

    /**
     * Replaces the held item with the fresh copy that has the same id and hands it to the adapter.
     * If no item in the list has that id, the device is treated as offline: a toast is shown, the
     * content listener is cleared and the screen is popped.
     */
    private void updateDeviceList(List<DeviceItem> deviceList) {
        for (DeviceItem deviceItem : deviceList) {
            if (device.getId().equals(deviceItem.getId())) {
                device = deviceItem;
                SettingsAdapter settingsAdapter = (SettingsAdapter) getAdapter();
                settingsAdapter.setDevice(deviceItem);
                settingsAdapter.notifyDataSetChanged();
                return;
            }
        }
        Toast.makeText(getActivity(), R.string.error_offline_device, Toast.LENGTH_LONG).show();
        clearContentListener();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The flag comes from the reply's "remote_state" text through Boolean.parseBoolean, so
     * anything other than "true" counts as failure; in both cases the screen closes afterwards.
     */
    private void showRemoteAccessResult(boolean isRemoteAccessible) {
        if (isRemoteAccessible) {
            Toast.makeText(getActivity(), R.string.message_remote_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.message_remote_failed, Toast.LENGTH_LONG).show();
        }
        clearContentListener();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void updateDeviceState(String deviceId, DeviceState state) {
        if (device.getId().equals(deviceId)) {
            device.setState(state);
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void handleSuccess(DeviceMessage message) {
        // Replies are dispatched by the request type they answer; types not listed here are
        // ignored.
        switch (message.getType()) {
            case REQUEST_GET_STATE:
                // A state name that is not a DeviceState constant makes valueOf throw
                // IllegalArgumentException.
                requestInverseState(message.getString("key_device_id"), DeviceState.valueOf(message.getString("key_device_state")));
                break;
            case REQUEST_SET_STATE: {
                DeviceState setState = DeviceState.valueOf(message.getString("key_device_state"));
                updateDeviceState(message.getString("key_device_id"), setState);
                break;
            }
            case REQUEST_DEVICE_LIST:
                updateDeviceList((List<DeviceItem>) message.getList("key_device_list"));
                break;
            case REQUEST_SET_NAME:
                updateDeviceName(message.getString("key_device_id"), message.getString("key_device_name"));
                break;
            case REQUEST_REMOTE_ACCESS:
                showRemoteAccessResult(Boolean.parseBoolean(message.getString("remote_state")));
                break;
            // MAC and firmware-version replies update the held item only when the id matches, and
            // then refresh the list.
            case RESPONSE_MAC_RECIEVED:
                updateMac(message.getString("key_device_id"), message.getString("device_mac"));
                break;
            case RESPONSE_FIRMWARE_RECIEVED:
                updateFirmwareVersion(message.getString("key_device_id"), message.getString("device_fimware_version"));
                break;
            // Reply to the check started at list position 5; the version it carries, if any,
            // drives the update dialog.
            case REQUEST_CHECK_FIRMWARE:
                showFirmwareUpdateDialog(message.getString("key_device_id"), message.getString("device_fimware_version"));
                break;
            case REQUEST_UPDATE_FIRMWARE:
                markUpdating(message.getString("key_device_id"));
                break;
        }
    }

    private void updateMac(String deviceId, String mac) {
        if (device.getId().equals(deviceId)) {
            device.setMacAddress(mac);
            getAdapter().notifyDataSetChanged();
        }
    }

    private void markUpdating(String deviceId) {
        if (device.getId().equals(deviceId)) {
            device.setUpdating(true);
            getAdapter().notifyDataSetChanged();
        }
    }

    private void updateFirmwareVersion(String deviceId, String firmwareVersion) {
        if (device.getId().equals(deviceId)) {
            device.setFirmware(firmwareVersion);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * A null version means no firmware is offered, so only a toast appears; otherwise the version
     * is shown in a confirmation dialog whose confirm sends REQUEST_UPDATE_FIRMWARE.
     */
    private void showFirmwareUpdateDialog(String deviceId, String firmwareVersion) {
        if (device.getId().equals(deviceId)) {
            if (firmwareVersion == null) {
                Toast.makeText(getActivity(), R.string.message_no_firmware, Toast.LENGTH_LONG).show();
            } else {
                SingleMessageFDialog firmwareUpdateDialog = new SingleMessageFDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("message_id_key", R.string.message_update_firmware);
                bundle.putStringArray("message_args_key", new String[]{firmwareVersion});
                bundle.putString("fragment_tag", getTag());
                firmwareUpdateDialog.setArguments(bundle);
                // Set before show so onDialogConfirm takes the firmware branch.
                dialogTag = "firmware_update_dialog";
                firmwareUpdateDialog.show(getActivity().getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onDialogConfirm() {
        if ("enable_remote_access_dialog".equals(dialogTag)) {
            // The progress message stays until a reply comes back: success closes the screen and
            // failure calls showContent.
            showProgressMessage(getString(R.string.progress_enabling_remote_access, NetworkHelper.getInstance().getCurrentSsid()));
            DeviceRequest request = new DeviceRequest(MessageType.REQUEST_REMOTE_ACCESS);
            request.putString("key_device_id", device.getId());
            // Asks for the opposite of the current setting as the text "true" or "false"; a device
            // with remote access off sends "true".
            request.putString("remote_state", (!device.isRemoteAccess()) + "");
            sendRequest(request);
        } else if ("firmware_update_dialog".equals(dialogTag)) {
            DeviceRequest request = new DeviceRequest(MessageType.REQUEST_UPDATE_FIRMWARE);
            request.putString("key_device_id", device.getId());
            sendRequest(request);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores which dialog was pending, so a confirm that arrives after recreation still
            // takes the right branch.
            dialogTag = savedInstanceState.getString("dialog_tag_key");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialogTag != null) {
            outState.putString("dialog_tag_key", dialogTag);
        }
    }

    @Override
    protected void handleFailure(DeviceMessage message) {
        switch (message.getType()) {
            case REQUEST_REMOTE_ACCESS:
                showContent(); //we failed, so no progress message
                break;
        }
        Toast.makeText(getActivity(), message.getOperationMessage(), Toast.LENGTH_LONG).show();
    }
}
