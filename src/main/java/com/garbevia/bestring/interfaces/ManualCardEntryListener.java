/*
 * Callback contract for manual card entry: confirm with the encrypted payment data built from the
 * entry, or cancel.
 */
package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.EncryptedPaymentData;

public interface ManualCardEntryListener {
    public void mcePositiveButtonClicked(EncryptedPaymentData paymentData);
    public void mceNegativeButtonClicked();
}
