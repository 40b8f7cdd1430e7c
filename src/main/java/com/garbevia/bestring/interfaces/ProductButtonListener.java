/*
 * Callback contract for a product button press, carrying the product name, price and quantity.
 */
package com.garbevia.bestring.interfaces;

public interface ProductButtonListener {
    public void customButtonPressed(String name, double price, long quantity);
}
