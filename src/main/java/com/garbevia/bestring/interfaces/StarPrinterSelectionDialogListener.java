/*
 * Callback contract that reports which ReceiptPrinter the user picked in the selection dialog.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

public interface StarPrinterSelectionDialogListener {
    public void printerSelectionComplete(ReceiptPrinter receiptPrinter);
}
