package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for the completion of
 * the transaction upload task.
 *
 */
public interface UploadTransactionTaskListener {
    /**
     * errorMessage describes a failed upload.
     */
    public void UploadTransactionTaskComplete(String errorMessage);
}
