/*
 * Password prompt for the network named by the ssid_key argument. The fragment found by the
 * inherited tag lookup becomes its MessageListener, so that fragment must implement that
 * interface.
 */
package com.milator.dialogs.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import unnamed.MessageListener;
import unnamed.PasswordDialog;

public class GetPasswordFDialog extends InvokeFDialog {

    private String ssid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        ssid = bundle.getString("ssid_key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PasswordDialog passDialog = new PasswordDialog(getActivity(), ssid);
        passDialog.setListener((MessageListener) findListener());
        return passDialog;
    }

}
