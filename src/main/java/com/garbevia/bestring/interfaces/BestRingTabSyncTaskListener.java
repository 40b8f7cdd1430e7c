package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for completion of the BestRing tab sync.
 *
 */
public interface BestRingTabSyncTaskListener {
    /**
     * Called once the tab sync finishes; no result is passed back.
     */
    public void bestRingTabsSynced();
}
