/*
 * Callback contract for an authorization request, returning the raw response string alongside the
 * encrypted payment data that was sent.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.EncryptedPaymentData;

public interface AuthTransactionAsyncTaskListener {
    public void authComplete(String response, EncryptedPaymentData paymentData);
}
