/*
 * A preference dialog with the confirm string on its positive button and no negative button, since
 * a null text leaves that button out.
 */
package com.caldetro.bingpicture.dialog;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.caldetro.bingpicture.R;

public class MyDialog extends DialogPreference {

    public MyDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.confirm);
        setNegativeButtonText(null);
    }
}
