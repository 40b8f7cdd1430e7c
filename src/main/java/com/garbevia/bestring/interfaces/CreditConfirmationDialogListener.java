/*
 * Callback contract for the credit confirmation dialog: confirm with entry mode and last four
 * digits, or cancel.
 */
package com.garbevia.bestring.interfaces;

public interface CreditConfirmationDialogListener {
    public void ccdPositiveButtonClicked(boolean isSwipe, String lastFour);
    public void ccdNegativeButtonClicked();
}
