/*
 * Shows open tabs in a list, one row per entry of an Integer list whose values are indexes into
 * openTabs.getTabs(false, context). Each row gets a background for its selection and lock or
 * authorization state, a card or cash icon, the tab ID and a status line with item count and
 * formatted total. Selection lives in selectedList, one flag per entry, which selectItem changes
 * and getView reads. The injected loginInfo supplies the clerk ID for the lock check.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.utilities.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.inject.Inject;

public class OpenBestRingTabsListItemAdapter extends ArrayAdapter<Integer> {
	@Inject
	LoginInfo loginInfo;
	private Boolean allowMultipleSelection = false;
	private Context context;

	private ArrayList<Integer> tabList;
	/**
	 * Parallel to tabList and filled with false in the constructor; its size is fixed then, so
	 * positions added later have no flag.
	 */
	private ArrayList<Boolean> selectedList;
	private int layoutResourceId;
	private OpenBestRingTabs openTabs = null;

	public OpenBestRingTabsListItemAdapter(Context context, int layoutResourceId, ArrayList<Integer> tabs,
			OpenBestRingTabs openTabs) {
		// Once the superclass holds the list, the application graph injects loginInfo, which
		// getView needs before the first bind.
		super(context, layoutResourceId, tabs);
		((BestRingApp) context.getApplicationContext()).inject(this);
		this.tabList = tabs;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.openTabs = openTabs;
		this.selectedList = new ArrayList<Boolean>();
		for (Integer tab : tabs) {
			this.selectedList.add(false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutResourceId, parent, false);
		}
		int tIndex = tabList.get(position);
		Boolean selected = selectedList.get(position);

		BestRingTab bTab = openTabs.getTabs(false, context).get(tIndex);
		if (bTab != null) {
			ImageView bkgd = (ImageView) v.findViewById(R.id.opentabItemBackround);
			ImageView ccIcon = (ImageView) v.findViewById(R.id.opentabCCIcon);
			TextView descript = (TextView) v.findViewById(R.id.BestRingTabName);
			TextView status = (TextView) v.findViewById(R.id.BestRingTabStatus);

			if (bkgd != null) {

				// Selected rows are yellow when locked by a different clerk, else blue. Unselected
				// rows are red when partly authorized (e.g. auth 10 of total 25), yellow when
				// locked, else grey.
				if (selected) {
					if ((bTab.isLocked())
							&& ((bTab.getLockingClerkCode().compareTo(this.loginInfo.getClerkID()) != 0))) {
						bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.yello_gradient_bar));
					} else {
						bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_gradient_bar));
					}

				} else {

					if ((bTab.getAuthAmount() < bTab.getTotal()) && (bTab.getAuthAmount() > 0)) {
						bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_red));
					} else if (bTab.isLocked()) {
						bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.yello_gradient_bar));
					} else {
						bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.grey_gradient_bar));
					}
				}
			}

			if (ccIcon != null) {
				if (bTab.getEpd() == null) {
					ccIcon.setImageResource(R.drawable.cash);
				} else {
					String cardType = bTab.getEpd().getCardType();
					if (cardType.compareTo("amex") == 0) {
						ccIcon.setImageResource(R.drawable.amex_icon);
					} else if (cardType.compareTo("discover") == 0) {
						ccIcon.setImageResource(R.drawable.discover_icon);
					} else if (cardType.compareTo("mc") == 0) {
						ccIcon.setImageResource(R.drawable.mc_icon);
					} else if (cardType.compareTo("visa") == 0) {
						ccIcon.setImageResource(R.drawable.visa_icon);
					}
				}
			}
			if (descript != null) {
				descript.setText(bTab.getTabID());

			}
			if (status != null) {
				if (bTab.isLocal()) {
					// Formats with grouping and two decimals, e.g. 1234.5 becomes "1,234.50".
					NumberFormat formatter = new DecimalFormat("##,##0.00");
					String s = formatter.format(bTab.getTotal());

					String declinedSuffix = "";

					if (bTab.isRealTimeTabDeclined())
						declinedSuffix = " [ DECLINED ]";

					status.setText(bTab.getNumberOfItems() + " Item(s) " + bTab.getStatusString() + " $" + s+declinedSuffix);
					// A coupon replaces the status line just set, keeping the count, amount and
					// declined suffix.
					if (bTab.hasCoupon()) {

						status.setText(bTab.getNumberOfItems() + " Item(s) " + "COUPON APPLIED $" + s+declinedSuffix);

					}
				} else {
					Logger.debug(bTab.getSummary());
					status.setText(bTab.getSummary());
					// For remote tabs with a coupon, the shown amount is the total less the coupon
					// amount, e.g. 20.00 - 5.00 gives "$15.00".
					if (bTab.hasCoupon()) {
						NumberFormat formatter = new DecimalFormat("##,##0.00");

						String s = formatter.format(bTab.getTotal() - bTab.getCoupon().getAmount());
						status.setText(bTab.getNumberOfItems() + " Item(s) " + "COUPON APPLIED $" + s);
					}

				}

			}
		}
		return v;
	}
	@Override
	public int getViewTypeCount() {
	    // One view type per row, so convertView is only ever a view previously built for that same
	    // position; a list with no rows still needs one type.
	    return Math.max(1, getCount());

	}
	/**
	 * Each position is its own type, within the range 0 to getCount() - 1 that getViewTypeCount
	 * allows.
	 */
	@Override
	public int getItemViewType(int position) {
	    return position;
	}

	/**
	 * Toggles the flag at pos and, unless multiple selection is allowed, clears all others.
	 * Returns pos when it became selected and -1 when it was deselected or out of range. E.g. with
	 * [false, true, false], selectItem(1) gives all false and -1, while selectItem(2) gives
	 * [false, false, true] and 2.
	 */
	public int selectItem(int pos) {
		int selectedID = -1;
		for (int i=0; i<selectedList.size();i++) {
			Boolean itemState = this.selectedList.get(i);
			if (i == pos) {
				if (!itemState) {
					this.selectedList.set(i, true);
					selectedID = i;
				} else {
					this.selectedList.set(i, false);
				}
			} else {
				if (!this.allowMultipleSelection) {
					this.selectedList.set(i, false);
				}
			}						
		}
		return selectedID;
	}

	/**
	 * Takes effect on the next selectItem call, which is when other flags get cleared or kept.
	 */
	public void allowMultipleSelection(Boolean allow) {
		this.allowMultipleSelection = allow;
	}
}
