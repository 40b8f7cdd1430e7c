/*
 * Callback contract that delivers the printers found by a search as a list of ReceiptPrinter
 * objects.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

import java.util.ArrayList;

public interface SearchStarPrintersTaskListener {
    public void searchPrintersComplete(ArrayList<ReceiptPrinter> printerList);
}
