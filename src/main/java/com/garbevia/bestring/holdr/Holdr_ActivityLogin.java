/*
 * Binds the widgets of the login screen's layout to typed public fields. It routes taps on the
 * login and sync controls to one optional Listener. The constructor looks up every widget by id in
 * the given view, so that view must already hold the inflated layout. A listener can be attached
 * later with setListener, and taps that arrive while none is set do nothing.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityLogin extends Holdr
{
   /**
    * Layout resource this holder expects; the view passed to the constructor should come from
    * inflating it.
    */
   public static final int LAYOUT =  R.layout.activity_login;

   public GridLayout activityGridLayout;

   public ImageView imageView1;

   public EditText loginClientCode;

   public EditText loginClerkID;

   public Button loginButton;

   public FrameLayout syncButton;

   public TextView syncLabel;

   public ProgressBar syncProgress;

   public TextView lastSyncTextView;

   public TextView swiperCfgTextView;

   public TextView titleTextView;

   private Listener _holdrListener;

   public Holdr_ActivityLogin(View view)
   {
      super(view);
      // Each cast assumes the widget under that id has the named type, so a mismatch fails here
      // with a ClassCastException.
      activityGridLayout = (GridLayout) view.findViewById(R.id.activityGridLayout);
      imageView1 = (ImageView) view.findViewById(R.id.imageView1);
      loginClientCode = (EditText) view.findViewById(R.id.loginClientCode);
      loginClerkID = (EditText) view.findViewById(R.id.loginClerkID);
      loginButton = (Button) view.findViewById(R.id.loginButton);
      syncButton = (FrameLayout) view.findViewById(R.id.syncButton);
      syncLabel = (TextView) view.findViewById(R.id.sync_label);
      syncProgress = (ProgressBar) view.findViewById(R.id.sync_progress);
      lastSyncTextView = (TextView) view.findViewById(R.id.lastSyncTextView);
      swiperCfgTextView = (TextView) view.findViewById(R.id.swiperCfgTextView);
      titleTextView = (TextView) view.findViewById(R.id.titleTextView);

      // The listener field is read at tap time rather than captured now, so a listener set after
      // construction still receives the click.
      loginButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onLoginButtonClick(loginButton);
            }
         }
      });

      syncButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onSyncButtonClick(syncButton);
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
      void onLoginButtonClick(Button view);

      void onSyncButtonClick(FrameLayout view);
   }
}
