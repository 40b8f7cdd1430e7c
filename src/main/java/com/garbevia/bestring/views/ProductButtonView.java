/*
 * Displays one product as a button with its title, its regular price formatted in the device
 * locale's currency, and for some products a quantity counter. setProduct fills the labels and
 * seeds the counter from the cart's summary for that product. increaseQuantity and
 * decreaseQuantity then change only this view's own counter and label, not the cart.
 */
package com.garbevia.bestring.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.holdr.Holdr_ViewProductButton;

import java.text.NumberFormat;

public class ProductButtonView extends FrameLayout {

    private Holdr_ViewProductButton mHoldr;
    private ProductItem mProductItem;
    private int mQuantity;

    public ProductButtonView(Context context) {
        super(context);
        init();
    }

    public ProductButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true makes the layout's children children of this
        // FrameLayout, so the holder wraps this view itself.
        mHoldr = new Holdr_ViewProductButton(LayoutInflater.from(getContext()).inflate(R.layout.view_product_button, this, true));
    }

    public void setListener(Holdr_ViewProductButton.Listener listener) {
        mHoldr.setListener(listener);
    }

    public void setProduct(ShoppingCart cart, ProductItem productItem) {
        mProductItem = productItem;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        mHoldr.productSubtitle.setText(format.format(productItem.getRegularPrice()));

        // Products with a SKU at or below 99910000 hide the quantity button and show description
        // plus type; higher SKUs get the counter.
        if (productItem.getSKU() <= 99910000L) {
            mHoldr.quantityButton.setVisibility(GONE);
            mHoldr.productTitle.setText(productItem.getDescription() + " " + productItem.getType());
        } else {
            mHoldr.quantityButton.setVisibility(VISIBLE);
            mHoldr.productTitle.setText(productItem.getDescription());
            // The tag lets code that has only the quantity button reach this view.
            mHoldr.quantityButton.setTag(this);

            // With no summary the product is not in the cart, so the count starts at 0.
            ProductItemSummary summary = cart.getItemSummaryForProduct(productItem);
            if (summary != null) {
                mQuantity = summary.getCount();
            } else {
                mQuantity = 0;
            }
            setQuantityLabel();
        }
    }

    public void increaseQuantity() {
        mQuantity++;
        setQuantityLabel();
    }

    public void decreaseQuantity() {
        // Keeps the count from going below zero; at 0 nothing changes.
        if (mQuantity > 0) {
            mQuantity--;
            setQuantityLabel();
        }
    }

    public ProductItem getProductItem() {
        return mProductItem;
    }

    private void setQuantityLabel() {
        // A count of 0 shows an empty label, while 3 shows "3".
        if (mQuantity > 0) {
            mHoldr.quantityLabel.setText(String.valueOf(mQuantity));
        } else {
            mHoldr.quantityLabel.setText("");
        }
    }
}
