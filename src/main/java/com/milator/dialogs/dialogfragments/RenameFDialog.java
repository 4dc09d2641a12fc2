/*
 * Rename prompt whose MessageListener is the fragment found by the tag in its arguments.
 */
package com.milator.dialogs.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import unnamed.MessageListener;
import unnamed.RenameDialog;

public class RenameFDialog extends InvokeFDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RenameDialog renameDialog = new RenameDialog(getActivity());
        renameDialog.setListener((MessageListener) findListener());
        return renameDialog;
    }

}
