/*
 * Holds the one auto-sizing text view that makes up a menu grid cell, cast from the cell view by
 * id, with no click handling of its own.
 */
package com.garbevia.bestring.holdr;

import android.view.View;

import com.garbevia.bestring.R;
import com.garbevia.bestring.views.AutoSizingTextView;

import me.tatarka.holdr.Holdr;

public class Holdr_GridviewMenubutton extends Holdr
{
   public static final int LAYOUT =  R.layout.gridview_menubutton;

   public AutoSizingTextView menuButton;

   public Holdr_GridviewMenubutton(View view)
   {
      super(view);
      menuButton = (AutoSizingTextView) view.findViewById(R.id.menuButton);

   }

}
