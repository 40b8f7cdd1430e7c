/*
 * Bundles a destination tab and a list of source tabs for a merge, converting them to and from a
 * CloudTabMergeRequest XML element. Each tab is written with CloudTabInfo.toXMLString and read
 * back with the CloudTabInfo XML constructor, with source tabs kept in list order when written.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

public class CloudTabMergeRequest {
	private FCSLogger logger = null;
	private CloudTabInfo destinationTab = null;
	private ArrayList<CloudTabInfo> ctiList = null;

	/**
	 * Keeps the caller's list object itself, so changes the caller makes to it later appear in
	 * toXMLString.
	 */
	public CloudTabMergeRequest (CloudTabInfo destTab, ArrayList<CloudTabInfo> srcTabs) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			destinationTab = destTab;
			ctiList = srcTabs;
		} catch (Exception e) {
			logger.exception(null, e);
		}		
	}

	public CloudTabMergeRequest (String xmlString) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			XMLParser parser = XMLParser.getInstance();
			String destTabXML = parser.getTagValue("DestinationTabInfo", xmlString, XMLParser.NO_ATTRIBUTES);
			if (destTabXML != null) {
				destinationTab = new CloudTabInfo(destTabXML);
			}
			String srcTabXML = parser.getTagValue("SourceTabInfoList", xmlString, XMLParser.NO_ATTRIBUTES);
			ArrayList<String> srcTabArray = parser.getTagValues("CloudTabInfo", srcTabXML, XMLParser.NO_ATTRIBUTES);
			// The list is created before its entries are parsed, so a failure while parsing one
			// entry leaves the earlier tabs in ctiList.
			ctiList = new ArrayList<CloudTabInfo>();
			for (String ctiString : srcTabArray) {
				CloudTabInfo cti = new CloudTabInfo(ctiString);
				ctiList.add(cti);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}		
	}

	public CloudTabInfo getDestinationTab() {
		return destinationTab;
	}

	public void setDestinationTab(CloudTabInfo destinationTab) {
		this.destinationTab = destinationTab;
	}

	public ArrayList<CloudTabInfo> getCtiList() {
		return ctiList;
	}

	public void setCtiList(ArrayList<CloudTabInfo> ctiList) {
		this.ctiList = ctiList;
	}

	public String toXMLString() {
		String xmlString = null;

		try {
			logger.method_entry_trace();
			StringBuilder sb = new StringBuilder();

			sb.append("<CloudTabMergeRequest>\n");
			// The destination's own CloudTabInfo element is nested inside DestinationTabInfo, and
			// the source elements are concatenated inside SourceTabInfoList, matching the tags the
			// XML constructor looks for.
			sb.append("\t<DestinationTabInfo>" + destinationTab.toXMLString() + "</DestinationTabInfo>\n");
			sb.append("\t<SourceTabInfoList>");
			for (CloudTabInfo cti : ctiList) {
				sb.append(cti.toXMLString());
			}
			sb.append("\t</SourceTabInfoList>\n");
			sb.append("</CloudTabMergeRequest>\n");
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
