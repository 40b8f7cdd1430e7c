/*
 * Callback contract for NFC tag type lookup; unlike the other listeners, the implementer returns a
 * string.
 */
package com.garbevia.bestring.interfaces;

public interface GetNFCTagTypeTaskListener {
    public String getTypeComplete(String tagUid);
}
