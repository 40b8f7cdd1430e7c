/*
 * Callback contract that delivers the UID read from an NFC tag as a string.
 */
package com.garbevia.bestring.interfaces;

public interface GetNFCUidTaskListener {
    public void getUIDComplete(String tagUid);
}
