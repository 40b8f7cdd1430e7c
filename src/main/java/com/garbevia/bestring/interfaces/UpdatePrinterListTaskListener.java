package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for completion of the printer list update task.
 *
 */
public interface UpdatePrinterListTaskListener {
    /**
     * Receives the updated printer names as an array.
     */
    public void printerListUpdate(String[] printerList);
}
