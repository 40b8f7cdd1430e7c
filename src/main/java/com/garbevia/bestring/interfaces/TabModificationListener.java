package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for activity in
 * the tab info dialog.
 *
 */
public interface TabModificationListener {

    public void deleteTab();
    /**
     * theDiscAmt is the discount amount to apply to the tab.
     */
    public void discountTab(double theDiscAmt);
    public void gotoTabPayment();
    public void tabModCancelled();
}
