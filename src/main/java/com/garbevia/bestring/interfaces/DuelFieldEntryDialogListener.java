/*
 * Callback contract for a two-field entry dialog: confirm with both entered strings, or cancel.
 */
package com.garbevia.bestring.interfaces;

public interface DuelFieldEntryDialogListener {

    public void dfedPositiveButtonClicked(String firstField, String secondField);
    public void dfedNegativeButtonClicked();
}
