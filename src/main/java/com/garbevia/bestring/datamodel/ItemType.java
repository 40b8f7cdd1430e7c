package com.garbevia.bestring.datamodel;

/**
 * One item type of the event, kept as the raw text it was read from.
 */
public class ItemType {
	private String itemType = null;

	public ItemType(String itemType) {
		this.itemType = itemType;
	}

	/**
	 * A transaction reads back the whole text of its ItemTypes block, which already holds its
	 * ItemType elements, so that text is written as it is rather than wrapped again.
	 */
	public String toXMLString() {
		if (itemType != null && itemType.contains("<ItemType>"))
			return itemType.trim() + "\n";
		// A null item type is written as the text "null" inside the element.
		return "<ItemType>" + itemType + "</ItemType>\n";
	}
}
