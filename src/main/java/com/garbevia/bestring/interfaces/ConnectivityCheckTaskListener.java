package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for completion of the connectivity check task.
 *
 */
public interface ConnectivityCheckTaskListener {
    /**
     * Receives the measured time and the host name that was checked.
     */
    public void ConnectivityCheckTaskComplete(Long time, String theHostName);
}
