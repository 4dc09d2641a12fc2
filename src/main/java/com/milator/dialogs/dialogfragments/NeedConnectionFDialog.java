/*
 * Blocking no-connection prompt. setCancelable(false) stops back presses and outside taps from
 * closing it, so it goes away through its negative button or when MainActivity dismisses it on a
 * connection change.
 */
package com.milator.dialogs.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import com.milator.R;

import unnamed.NegativeButtonListener;
import unnamed.NoConnectionDialog;

public class NeedConnectionFDialog extends BasicDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NoConnectionDialog noConnectionDialog = new NoConnectionDialog(getActivity());
        noConnectionDialog.setNegativeButton(
                R.string.wifi_dialog_button_negative,
                new NegativeButtonListener(this, noConnectionDialog)
        );
        setCancelable(false);
        return noConnectionDialog;
    }

}
