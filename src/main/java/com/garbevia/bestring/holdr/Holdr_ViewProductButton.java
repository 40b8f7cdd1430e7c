/*
 * Binds a product button view, made of a title, a subtitle and a quantity control with its label.
 * Taps on the quantity control are forwarded to an optional Listener.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.views.AutoSizingTextView;

import me.tatarka.holdr.Holdr;

public class Holdr_ViewProductButton extends Holdr
{
   public static final int LAYOUT =  R.layout.view_product_button;

   public AutoSizingTextView productTitle;

   public TextView productSubtitle;

   public FrameLayout quantityButton;

   public TextView quantityLabel;

   private Listener _holdrListener;

   public Holdr_ViewProductButton(View view)
   {
      super(view);
      productTitle = (AutoSizingTextView) view.findViewById(R.id.product_title);
      productSubtitle = (TextView) view.findViewById(R.id.product_subtitle);
      quantityButton = (FrameLayout) view.findViewById(R.id.quantity_button);
      quantityLabel = (TextView) view.findViewById(R.id.quantity_label);

      // Only the quantity control gets a click handler through this holder; the title, subtitle
      // and label are display fields. Taps made before a listener is set are dropped.
      quantityButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onQuantityButtonClick(quantityButton);
            }
         }
      });
   }

   public void setListener(Listener listener)
   {
      _holdrListener = listener;
   }

   public interface Listener
   {
      void onQuantityButtonClick(FrameLayout view);
   }
}
