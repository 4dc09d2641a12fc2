/*
 * Dialog base whose one-argument show uses a fixed tag, which MainActivity dismisses whenever the
 * connection changes.
 */
package com.milator.dialogs.dialogfragments;

import android.support.v4.app.DialogFragment;

import android.support.v4.app.FragmentManager;

public class BasicDialogFragment extends DialogFragment {

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "basic_dialog_fragemnt");
    }

}
