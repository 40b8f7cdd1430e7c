package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for completion of a print task.
 *
 */
public interface PrintTaskListener {
    /**
     * Handles printing after completion of a print task.
     *
     * @param theResult     Result of the print task
     */
    public void postPrinting(String theResult);
}
