/*
 * Holds typed references to the widgets of the menu screen: layouts, the client and status labels,
 * the category list and the product grid. It forwards taps on its five buttons (settings, client
 * list, clear, tab home, pay) to a single Listener. The constructor resolves every field from the
 * given view and wires the buttons in one pass. setListener may be called at any time afterwards,
 * and until then button taps are dropped. Views without a listener callback, such as the two
 * lists, are only exposed for the caller to fill and handle itself.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityMenu extends Holdr
{
   /**
    * Layout this holder is meant for; the constructor's view must contain each id looked up below,
    * with a matching widget type.
    */
   public static final int LAYOUT =  R.layout.activity_menu;

   public LinearLayout menuLL;

   public RelativeLayout menuSubLL;

   public GridLayout scrollViewGridLayout;

   public TextView clientText;

   public TextView realTimeIndicator;

   public Button settingsButton;

   public Button clientListButton;

   public Button clearButton;

   public Button tabHomeButton;

   public Button payButton;

   public TextView batchedTextView;

   public ListView categoryList;

   public GridView productList;

   public GridLayout menuGL;

   public ScrollView categoryBtnScroll;

   private Listener _holdrListener;

   public Holdr_ActivityMenu(View view)
   {
      super(view);
      // Fields are filled in declaration order; for category_list and product_list the field name
      // is the camel-case form, so it differs from the resource id.
      menuLL = (LinearLayout) view.findViewById(R.id.menuLL);
      menuSubLL = (RelativeLayout) view.findViewById(R.id.menuSubLL);
      scrollViewGridLayout = (GridLayout) view.findViewById(R.id.scrollViewGridLayout);
      clientText = (TextView) view.findViewById(R.id.clientText);
      realTimeIndicator = (TextView) view.findViewById(R.id.realTimeIndicator);
      settingsButton = (Button) view.findViewById(R.id.settingsButton);
      clientListButton = (Button) view.findViewById(R.id.clientListButton);
      clearButton = (Button) view.findViewById(R.id.clearButton);
      tabHomeButton = (Button) view.findViewById(R.id.tabHomeButton);
      payButton = (Button) view.findViewById(R.id.payButton);
      batchedTextView = (TextView) view.findViewById(R.id.batchedTextView);
      categoryList = (ListView) view.findViewById(R.id.category_list);
      productList = (GridView) view.findViewById(R.id.product_list);
      menuGL = (GridLayout) view.findViewById(R.id.menuGL);
      categoryBtnScroll = (ScrollView) view.findViewById(R.id.categoryBtnScroll);

      // Each button forwards its own typed field rather than the clicked View, so the callback
      // gets a Button without casting. The null check lets taps made before setListener, or after
      // setListener(null), pass silently.
      settingsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onSettingsButtonClick(settingsButton);
            }
         }
      });

      clientListButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onClientListButtonClick(clientListButton);
            }
         }
      });

      clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onClearButtonClick(clearButton);
            }
         }
      });

      tabHomeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onTabHomeButtonClick(tabHomeButton);
            }
         }
      });

      payButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onPayButtonClick(payButton);
            }
         }
      });
   }

   /**
    * Replaces any earlier listener, so only one receives clicks at a time.
    */
   public void setListener(Listener listener)
   {
      _holdrListener = listener;
   }

   /**
    * One callback per wired button, so an implementer must supply all five even if some do
    * nothing.
    */
   public interface Listener
   {
      void onSettingsButtonClick(Button view);

      void onClientListButtonClick(Button view);

      void onClearButtonClick(Button view);

      void onTabHomeButtonClick(Button view);

      void onPayButtonClick(Button view);
   }
}
