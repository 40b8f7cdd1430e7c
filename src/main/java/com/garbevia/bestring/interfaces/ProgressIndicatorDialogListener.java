/*
 * Callback contract for cancelling a progress dialog; the dialog instance is passed so the
 * implementer can act on it.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;

public interface ProgressIndicatorDialogListener {
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid);
}
