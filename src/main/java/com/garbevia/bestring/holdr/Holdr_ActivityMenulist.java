/*
 * Wraps the menu-list screen, exposing the container layout, the header and the grid of menu
 * buttons as fields. It passes logout taps to an optional Listener set through setListener.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityMenulist extends Holdr
{
   public static final int LAYOUT =  R.layout.activity_menulist;

   public LinearLayout menulistLL;

   public TextView menuHeader;

   public GridView menuButtonGV;

   public Button logoutButton;

   private Listener _holdrListener;

   public Holdr_ActivityMenulist(View view)
   {
      super(view);
      menulistLL = (LinearLayout) view.findViewById(R.id.menulistLL);
      menuHeader = (TextView) view.findViewById(R.id.menuHeader);
      menuButtonGV = (GridView) view.findViewById(R.id.menuButtonGV);
      logoutButton = (Button) view.findViewById(R.id.logoutButton);

      // Only the logout button is wired here; item clicks in menuButtonGV are left to whoever
      // fills that grid. A tap with no listener set is ignored.
      logoutButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onLogoutButtonClick(logoutButton);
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
      void onLogoutButtonClick(Button view);
   }
}
