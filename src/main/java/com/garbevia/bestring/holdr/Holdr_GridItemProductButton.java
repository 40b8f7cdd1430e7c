/*
 * Holds the single product button view of one product grid cell, looked up by id from the cell
 * view. It wires no clicks, so input on productButton is handled by the caller directly.
 */
package com.garbevia.bestring.holdr;

import android.view.View;

import com.garbevia.bestring.R;
import com.garbevia.bestring.views.ProductButtonView;

import me.tatarka.holdr.Holdr;

public class Holdr_GridItemProductButton extends Holdr
{
   public static final int LAYOUT =  R.layout.grid_item_product_button;

   public ProductButtonView productButton;

   public Holdr_GridItemProductButton(View view)
   {
      super(view);
      productButton = (ProductButtonView) view.findViewById(R.id.product_button);

   }

}
