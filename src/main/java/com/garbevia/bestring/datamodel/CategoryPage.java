/*
 * Groups ProductItem objects under a page name, creating the item list on the first addItem and
 * refusing items once the page is full.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

public class CategoryPage {
	private String pageName = null;
	private ArrayList<ProductItem> pageItems = null;
	private FCSLogger logger = null;
	
	
	public CategoryPage() {
		logger = FCSLogger.getInstance();
	}
	
	
	public String getName() {
		return pageName;
	}
	
	
	public void setName(String newName) {
		if(newName != null) {
			pageName = new String(newName);
		}
		else {
			pageName = "";
		}
	}
	
	
	public ArrayList<ProductItem> getItems() {
		return pageItems;
	}
	
	
	public boolean addItem(ProductItem pi) {
		boolean added = false;
		
		if(pageItems == null) {
			pageItems = new ArrayList<ProductItem>();
		}
		
		// The size check runs before adding, so items 1 through 25 are accepted and the 26th is
		// logged and rejected.
		if(pageItems.size() <= 24) {
			pageItems.add(pi);
			added = true;
		}
		else {
			logger.error(null, "Page " + pageName + " Has more items than fit on a page.");
		}
		
		return added;
	}
	
	
	/**
	 * Needs at least one earlier addItem, since pageItems stays null until then; descriptions come
	 * back in insertion order.
	 */
	public String[] getItemList() {
		String[] itemList = new String[pageItems.size()];
		
		int i = 0;
		for(ProductItem pi : pageItems) {
			itemList[i++] = pi.getDescription();
		}
		
		return itemList;
	}
}
