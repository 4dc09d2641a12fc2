/*
 * Dialog base that locates its listener: onCreate reads the fragment_tag argument, and
 * findListener returns the fragment with that tag, or null.
 */
package com.milator.dialogs.dialogfragments;

import android.os.Bundle;

public class InvokeFDialog extends BasicDialogFragment {

    private String fragmentTag;

    protected Object findListener() {
        return getFragmentManager().findFragmentByTag(fragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = getArguments().getString("fragment_tag");
    }

}
