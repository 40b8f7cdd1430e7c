/*
 * Callback contract for picking a merge destination: confirm with a list position, or cancel.
 */
package com.garbevia.bestring.interfaces;

public interface TabMergeDestinationDialogListener {
    public void tmddPositiveButtonClicked(int position);

    public void tmddNegativeButtonClicked();
}
