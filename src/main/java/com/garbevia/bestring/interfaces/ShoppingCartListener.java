package com.garbevia.bestring.interfaces;

/**
 *  Classes that implement this interface can listen for shopping cart activity.
 *
 */
public interface ShoppingCartListener {
    /**
     * Called after any change to the cart contents.
     */
    public void cartModified();
}
