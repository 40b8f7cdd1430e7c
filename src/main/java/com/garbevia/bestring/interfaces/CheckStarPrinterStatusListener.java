/*
 * Callback contract that hands back a printer status check's result as a single string.
 */
package com.garbevia.bestring.interfaces;

public interface CheckStarPrinterStatusListener {
    public void checkStatusComplete(String status);
}
