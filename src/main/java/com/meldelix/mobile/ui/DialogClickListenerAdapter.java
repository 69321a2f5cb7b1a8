/*
 * Adapts a platform dialog click to BaseDialogListener. Positive and neutral buttons become
 * dialogButtonClicked with index 1, and any other button becomes a cancel; both paths pass a null
 * DialogFragment.
 */
package com.meldelix.mobile.ui;

import android.content.DialogInterface;

public class DialogClickListenerAdapter implements DialogInterface.OnClickListener {

    private BaseDialogListener _dialogListener;
    public DialogClickListenerAdapter(BaseDialogListener dialogListener) {
        _dialogListener = dialogListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        if ((DialogInterface.BUTTON_POSITIVE == which) || (DialogInterface.BUTTON_NEUTRAL == which)) {
            _dialogListener.dialogButtonClicked(null, 1);
        }
        else {
            _dialogListener.cancelButtonClicked(null);
        }
    }
}
