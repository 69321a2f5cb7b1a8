/*
 * Callback for dialog buttons: either a press with its index, or a cancel.
 */
package com.meldelix.mobile.ui;

import android.support.v4.app.DialogFragment;

public interface BaseDialogListener {
    public void cancelButtonClicked(DialogFragment dialog);
    public void dialogButtonClicked(DialogFragment dialog, int buttonIndex);
}
