/*
 * Builds the help alert with the dialog_help text as its message and one confirm button whose null
 * listener just lets the click dismiss it.
 */
package com.caldetro.bingpicture.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.caldetro.bingpicture.R;

public class HelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("帮助")
                .setMessage(R.string.dialog_help)
                .setPositiveButton(R.string.confirm, null)
                .create();
    }
}
