/*
 * Binds each ProductCategory to a category-button row, showing its name and, when it has pages,
 * the name of its current page. The one listener given at construction is handed to every row's
 * holder. Both page arrows are tagged with the row's category, so a click handler reading the tag
 * knows which category to page. Views are recycled through a holder kept in the view's tag.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.holdr.Holdr_ViewCategoryButton;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<ProductCategory> {

    private Holdr_ViewCategoryButton.Listener mListener;


    public CategoryAdapter(Context context, int resource, List<ProductCategory> objects,
            Holdr_ViewCategoryButton.Listener listener) {
        super(context, resource, objects);
        mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holdr_ViewCategoryButton holdr;
        // A freshly inflated row gets a new holder, which is stored in its tag at the end so that
        // a later recycle can read it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_category_button, parent, false);
            holdr = new Holdr_ViewCategoryButton(convertView);
        } else {
            holdr = (Holdr_ViewCategoryButton) convertView.getTag();
        }
        holdr.setListener(mListener);
        final ProductCategory item = getItem(position);
        // With no pages the subtitle is cleared and the arrows hidden, so a recycled row keeps
        // none of the previous category's values.
        if (item.getPages() != null && !item.getPages().isEmpty()) {
            // Arrows appear only with two or more pages; e.g. three pages show both, one page
            // hides them.
            if (item.getPages().size() > 1) {
                holdr.categoryPageBack.setVisibility(View.VISIBLE);
                holdr.categoryPageNext.setVisibility(View.VISIBLE);
            } else {
                holdr.categoryPageBack.setVisibility(View.GONE);
                holdr.categoryPageNext.setVisibility(View.GONE);
            }
            // getCurrentPage() has to be a valid index into the page list, or get throws.
            holdr.categorySubtitle.setText(item.getPages().get(item.getCurrentPage()).getName());
        } else {
            holdr.categoryPageBack.setVisibility(View.GONE);
            holdr.categoryPageNext.setVisibility(View.GONE);
            holdr.categorySubtitle.setText("");
        }
        holdr.categoryTitle.setText(item.getName());
        // Retagging on every bind replaces the category a recycled row carried before.
        holdr.categoryPageBack.setTag(item);
        holdr.categoryPageNext.setTag(item);
        convertView.setTag(holdr);
        return convertView;
    }
}
