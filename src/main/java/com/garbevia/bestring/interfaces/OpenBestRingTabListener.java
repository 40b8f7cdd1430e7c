package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.CloudTabActionResponse;

/**
 * Classes that implement this interface can listen for completion of a cloud tab action.
 *
 */
public interface OpenBestRingTabListener {
    /**
     * Receives the server response to a cloud tab action.
     */
    public void cloudTabActionComplete(CloudTabActionResponse res);
}
