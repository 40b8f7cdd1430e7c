package com.garbevia.bestring.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;

/**
 * Checkout of the shopping cart. The cart is put on a temporary local tab that the tab payment
 * screen then pays with its own cash, card and wristband flows. The tab is dropped when the screen
 * closes, and the cart is emptied once a payment has finished.
 */
public class PaymentActivity extends TabPaymentActivity {
    /**
     * The temporary tab made for this screen. It is dropped when the screen finishes.
     */
    private BestRingTab cartTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The injected members are needed before the tab payment screen reads its "tabindex"; it
        // injects them again, with the same singletons.
        ((BestRingApp) getApplication()).inject(this);
        // The time stamp keeps the name apart from any tab a clerk has named.
        cartTab = new BestRingTab(this, "SHOPPING CART " + System.currentTimeMillis(), Boolean.valueOf(true), false, mClientProducts);
        cartTab.addCart(this);
        // The tab has to be in the list before its index is taken below.
        openTabs.addToTabs(cartTab);
        // Without refresh, getTabs returns the list in memory. So this is the index of the tab
        // just added, not of one reloaded from files.
        getIntent().putExtra("tabindex", openTabs.getTabs(Boolean.valueOf(false), this).indexOf(cartTab));
        // Runs last, so the tab payment screen finds the tab and its index already in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Only when the screen is leaving for good. A pause while the screen stays keeps the tab.
        if (isFinishing()) {
            dropCartTab();
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A cash payment has finished when its payment-complete dialog closes.
        if (dialog instanceof PaymentCompleteDialog) {
            ShoppingCart.getInstance().emptyCart();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void paymentCompleteDialogDismissed(boolean printReceipt) {
        // A card or wristband payment has finished.
        ShoppingCart.getInstance().emptyCart();
        super.paymentCompleteDialogDismissed(printReceipt);
    }

    /**
     * Removes the temporary tab from the open tabs and deletes its file; the cart keeps its items.
     */
    private void dropCartTab() {
        openTabs.removeFromTabs(cartTab);
        cartTab.wipeout(this);
    }
}
