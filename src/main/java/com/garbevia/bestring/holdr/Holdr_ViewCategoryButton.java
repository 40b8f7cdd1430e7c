/*
 * Binds a category button view: a title and subtitle between back and next page controls, whose
 * taps are forwarded to an optional Listener. The constructor finds all four children by id and
 * attaches both click handlers. setListener can be called afterwards, and until then page taps are
 * ignored.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.views.AutoSizingTextView;

import me.tatarka.holdr.Holdr;

public class Holdr_ViewCategoryButton extends Holdr
{
   public static final int LAYOUT =  R.layout.view_category_button;

   public FrameLayout categoryPageBack;

   public AutoSizingTextView categoryTitle;

   public TextView categorySubtitle;

   public FrameLayout categoryPageNext;

   private Listener _holdrListener;

   public Holdr_ViewCategoryButton(View view)
   {
      super(view);
      categoryPageBack = (FrameLayout) view.findViewById(R.id.category_page_back);
      categoryTitle = (AutoSizingTextView) view.findViewById(R.id.category_title);
      categorySubtitle = (TextView) view.findViewById(R.id.category_subtitle);
      categoryPageNext = (FrameLayout) view.findViewById(R.id.category_page_next);

      // The back and next handlers are independent, so what paging does in either direction rests
      // entirely on the listener's handling of the FrameLayout it receives.
      categoryPageBack.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onCategoryPageBackClick(categoryPageBack);
            }
         }
      });

      categoryPageNext.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (_holdrListener != null) {
               _holdrListener.onCategoryPageNextClick(categoryPageNext);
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
      void onCategoryPageBackClick(FrameLayout view);

      void onCategoryPageNextClick(FrameLayout view);
   }
}
