package com.garbevia.bestring.interfaces;

import android.graphics.Bitmap;

/**
 * Classes that implement this interface can listen for completion of user signature capture.
 *
 */
public interface SignatureListener {
    /**
     * Delivers the captured signature as a bitmap.
     */
    public void signatureCaptureComplete(Bitmap signature);
}
