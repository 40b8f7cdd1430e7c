package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for connection status.
 */
public interface ConnectionListener {

    /**
     * The status is passed as a plain int code.
     */
    public void connectionStatus(int connectionStatus);
}
