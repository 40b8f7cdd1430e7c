/*
 * Pulls element text out of a one-line XML string by plain substring search through one lazily
 * created shared instance. Both methods build the opening tag as "<tag>" when noAttributes is
 * true, or "<tag " to match attributes, then take the text from the next '>' up to the closing
 * tag.
 */
package com.garbevia.bestring.utilities;

import java.util.ArrayList;

public class XMLParser {
	private static XMLParser parserInstance = null;
	/**
	 * NO_ATTRIBUTES is true and HAS_ATTRIBUTES false, matching the noAttributes parameter.
	 */
	public static final Boolean NO_ATTRIBUTES = true;
	public static final Boolean HAS_ATTRIBUTES = false;

	protected XMLParser() {
		//do nothing
	}

	public static XMLParser getInstance() {
		if (parserInstance == null) {
			parserInstance = new XMLParser();
		}

		return parserInstance;
	}

	/**
	 * Returns the first match only, or null. Example: tag "id" in "<r><id>42</id></r>" finds start
	 * 3, end 9, '>' at 6, giving substring(7, 9) = "42".
	 */
	public String getTagValue(String tag, final String oneLineXML, Boolean noAttributes) {
		String value = null;

		if (oneLineXML != null) {
			String startTag;

			if (noAttributes) {
				startTag = "<" + tag + ">";
			} else {
				startTag = "<" + tag + " ";
			}
			String endTag = "</" + tag + ">";
			int start = oneLineXML.indexOf(startTag);

			if (start > -1) {
				int end = oneLineXML.indexOf(endTag, start);
				if (end > -1) {
					start = oneLineXML.indexOf(">", start);
					if (start > -1) {
						//add one to skip over '>' character
						start++;
						value = oneLineXML.substring(start, end);
					}
				}
			}
		}

		return value;
	}

	/**
	 * Returns null, not an empty list, when nothing matches.
	 */
	public ArrayList<String> getTagValues(String tag, final String oneLineXML, Boolean noAttributes) {
		ArrayList<String> values = null;

		if (oneLineXML != null) {
			String startTag;

			if (noAttributes) {
				startTag = "<" + tag + ">";
			} else {
				startTag = "<" + tag + " ";
			}
			String endTag = "</" + tag + ">";
			int start = oneLineXML.indexOf(startTag);

			// Each match resumes searching from its closing tag; an opening tag with no closing
			// tag drops every value already collected.
			while (start > -1) {
				int end = oneLineXML.indexOf(endTag, start);
				if (end > -1) {
					start = oneLineXML.indexOf(">", start);
					if (start > -1) {
						//add one to skip over '>' character
						start++;
						String value = oneLineXML.substring(start, end);
						if (values == null) {
							values = new ArrayList<String>();
						}

						values.add(value);
						start = oneLineXML.indexOf(startTag, end);
					}
				} else {
					values = null;
					break;
				}
			}
		}

		return values;
	}

} // end of XMLParser
