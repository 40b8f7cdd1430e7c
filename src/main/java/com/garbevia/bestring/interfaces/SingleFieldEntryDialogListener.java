/*
 * Callback contract for a single-field entry dialog; both callbacks receive the dialog instance,
 * and the confirm callback also receives the entered text.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;

public interface SingleFieldEntryDialogListener {

    public void sfedPositiveButtonClicked(String dataEntered, SingleFieldEntryDialog sfed);
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog sfed);
}
