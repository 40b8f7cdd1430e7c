/*
 * Callback contract for the tip and payment flow: dismissal and cancellation events, plus one
 * callback per failure case, such as server down, timeout, declined card, inactive account or no
 * connection. Only the declined and no-connection callbacks carry a message.
 */
package com.garbevia.bestring.interfaces;

public interface TipDetailDialogListener {
    public void tipDetailNegativeButtonClicked();
    public void paymentCompleteDialogDismissed(boolean actionCancelled);
    public void appServerDown();
    public void appServerConnectFailed();
    public void rfidServerDown();
    public void serverTimeout();
    public void transactionNotProcessed();
    public void invalidCardData();
    public void inactiveAccount();
    public void transactionDeclined(String errorMessage);
    public void verifyDialogNegativeButtonClicked();
    public void noInternetConnection(String errorMessage);
}
