/*
 * Shows products in a grid, binding each ProductItem and the shared cart to a product button view.
 * Tapping a button's quantity area lowers the shown quantity and removes one of that product from
 * the cart, so the button and the cart change together.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.holdr.Holdr_GridItemProductButton;
import com.garbevia.bestring.holdr.Holdr_ViewProductButton;

import java.util.List;

public class ProductAdapter extends ArrayAdapter<ProductItem> {

    private ShoppingCart mCart;

    public ProductAdapter(Context context, int resource, List<ProductItem> objects, ShoppingCart cart) {
        super(context, resource, objects);
        mCart = cart;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holdr_GridItemProductButton holdr;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_product_button, parent, false);
            holdr = new Holdr_GridItemProductButton(convertView);
        } else {
            holdr = (Holdr_GridItemProductButton) convertView.getTag();
        }
        final ProductItem product = getItem(position);
        holdr.productButton.setProduct(mCart, product);
        // A new listener is set on every bind, so a recycled button acts on the product it now
        // shows, not the one it showed before.
        holdr.productButton.setListener(new Holdr_ViewProductButton.Listener() {
            @Override
            public void onQuantityButtonClick(FrameLayout quantityButton) {
                holdr.productButton.decreaseQuantity();
                mCart.removeFromCart(product, true);
            }
        });
        // Stores the holder for the recycle branch above to read.
        convertView.setTag(holdr);
        return convertView;
    }
}
