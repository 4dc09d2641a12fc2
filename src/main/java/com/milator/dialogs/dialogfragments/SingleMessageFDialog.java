/*
 * Message dialog built from its arguments: a string resource id and string-array format arguments,
 * combined by getString. The tagged fragment must be a DialogListener.
 */
package com.milator.dialogs.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import unnamed.DialogListener;
import unnamed.SingleMessageDialog;

public class SingleMessageFDialog extends InvokeFDialog {

    private int messageId;
    private Object[] messageArgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle dialogData = getArguments();
        // getInt yields 0 when the key is absent, and 0 is never a valid resource id.
        messageId = dialogData.getInt("message_id_key");
        messageArgs = dialogData.getStringArray("message_args_key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SingleMessageDialog messageDialog = new SingleMessageDialog(getActivity(),
                getMessage(messageId, messageArgs));

        messageDialog.setListener((DialogListener) findListener());

        return messageDialog;
    }

    private String getMessage(int id, Object[] args) {
        return getString(id, args);
    }

}
