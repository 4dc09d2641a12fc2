/*
 * Hosts a NeedLocalDialog, which MainActivity shows on internet-only connections.
 */
package com.milator.dialogs.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import unnamed.NeedLocalDialog;

public class NeedLocalFDialog extends BasicDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new NeedLocalDialog(getActivity());
    }
}
