package com.garbevia.bestring.datamodel;

/**
 * This class stores the description and the Total amount of an item sold.
 *
 */
public class ShoppingCartRecord {
	public String description = null;
	public String total = null;
	private ProductItem pItem = null;
	
	public ShoppingCartRecord() {
		
	}
	
	/**
	 * Copies both strings; null description or cost throws NullPointerException.
	 */
	public ShoppingCartRecord(String descript, String cost, ProductItem item) {
		description = new String(descript);
		total = new String(cost);
		pItem = item;
	}
	
	public ProductItem getItem() {
		return pItem;
	}
}
