/*
 * Callback contract that reports a receipt print attempt's outcome as a result string.
 */
package com.garbevia.bestring.interfaces;

public interface PrintStarPrinterReceiptTaskListener {
    public void printReceiptComplete(String result);
}
