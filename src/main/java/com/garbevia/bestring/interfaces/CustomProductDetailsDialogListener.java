/*
 * Callback contract for the custom product dialog: confirm with name, price, description, cost and
 * quantity, or cancel.
 */
package com.garbevia.bestring.interfaces;

public interface CustomProductDetailsDialogListener {
    public void cpddPositiveButtonClicked(String name, double price, String description, double cost, long quantity);
    public void cpddNegativeButtonClicked();
}
