/*
 * Shows a list of menu names as buttons in a grid, one gridview_menubutton layout per name,
 * reusing a row's holder when the grid passes back a view.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garbevia.bestring.R;
import com.garbevia.bestring.holdr.Holdr_GridviewMenubutton;

import java.util.ArrayList;

public class ClientMenuButtonAdapter extends ArrayAdapter<String> {

	public ClientMenuButtonAdapter(Context context, ArrayList<String> menuNames) {
		super(context, R.layout.gridview_menubutton, menuNames);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holdr_GridviewMenubutton menuButtonHolder;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		String menuName = getItem(position);
		if (convertView == null) {
			menuButtonHolder = new Holdr_GridviewMenubutton(inflater.inflate(R.layout.gridview_menubutton, null));
			// The holder is kept in its view's tag so the recycle branch can fetch it; the
			// returned view is always the holder's own view.
			menuButtonHolder.getView().setTag(menuButtonHolder);
		} else {
			menuButtonHolder = (Holdr_GridviewMenubutton) convertView.getTag();
		}
		menuButtonHolder.menuButton.setText(menuName);

		return menuButtonHolder.getView();
	}
}
