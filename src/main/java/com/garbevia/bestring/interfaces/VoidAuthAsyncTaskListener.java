/*
 * Callback contract that delivers the raw response string of a void authorization request.
 */
package com.garbevia.bestring.interfaces;

public interface VoidAuthAsyncTaskListener {
    public void voidAuthComplete(String response);
}
