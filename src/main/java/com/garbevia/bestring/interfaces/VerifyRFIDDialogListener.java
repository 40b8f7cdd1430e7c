/*
 * Callback contract for the RFID verification dialog: cancellation, success, and one callback per
 * failure case; only the declined and no-connection callbacks carry an error message.
 */
package com.garbevia.bestring.interfaces;

public interface VerifyRFIDDialogListener {
    public void verifyDialogNegativeButtonClicked();
    public void paymentComplete();
    public void appServerDown();
    public void appServerConnectFailed();
    public void rfidServerDown();
    public void serverTimeout();
    public void transactionNotProcessed();
    public void inactiveAccount();
    public void transactionDeclined(String errorMessage);
    public void noInternetConnection(String errorMessage);
}
