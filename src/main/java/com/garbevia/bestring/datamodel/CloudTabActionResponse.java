/*
 * Carries the outcome of one cloud tab command: the tab ID, the command it answers, a response
 * payload, a status code and an optional status description. It is built either directly from
 * values or by reading CTA-prefixed tags out of an XML message, and toXMLString writes the same
 * tags back, so the two forms round-trip. Parsing and serializing catch exceptions and log them,
 * so a bad message yields a partly filled object or a null string rather than a thrown error.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class CloudTabActionResponse {
	public static final String OK = "OK";
	public static final String INFO = "INFO"; // Informational message
	public static final String WARN = "WARNING"; // Warning
	public static final String ERROR = "ERROR"; // ERROR
	
	/**
	 * Status a response holds from the three-argument constructor until setStatus replaces it.
	 */
	public static final String INITIALIZED = "INITIALIZED"; // Statusless
	public static final String LOCKED = "LOCKED"; // Tab locked by a different clerk code
	
	private FCSLogger logger = null;
	
	private String tabID = null;
	private String command = null;
	private String response = null;
	/**
	 * Status code read from and written to CTAStatus; getStatus and setStatus use this field,
	 * while getStatusString and setStatusString use statusDescription, despite the names.
	 */
	private String statusString = null;
	private String statusDescription = null;

	public CloudTabActionResponse () {
		logger = FCSLogger.getInstance();
		logger.method_caller_trace();	    
	}

	public CloudTabActionResponse (String vTabID, String vCommand, String vResponse) {
		logger = FCSLogger.getInstance();
		logger.method_caller_trace();	    
		tabID = vTabID;
		command = vCommand;
		response = vResponse;
		statusString = CloudTabActionResponse.INITIALIZED;
	}

	/**
	 * Values are taken as they appear between tags, with no unescaping; if a lookup throws, the
	 * fields read before it are kept and the rest stay null.
	 */
	public CloudTabActionResponse (String xmlString) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();	    
			XMLParser parser = XMLParser.getInstance();
			tabID = parser.getTagValue("CTATabID", xmlString, XMLParser.NO_ATTRIBUTES);
			command = parser.getTagValue("CTACommand", xmlString, XMLParser.NO_ATTRIBUTES);
			response = parser.getTagValue("CTAResponse", xmlString, XMLParser.NO_ATTRIBUTES);
			statusString = parser.getTagValue("CTAStatus", xmlString, XMLParser.NO_ATTRIBUTES);
			statusDescription = parser.getTagValue("CTAStatusString", xmlString, XMLParser.NO_ATTRIBUTES);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	public String getTabID() {
		return tabID;
	}

	public void setTabID(String tabID) {
		this.tabID = tabID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getStatus() {
		return statusString;
	}

	public void setStatus(String status) {
		this.statusString = status;
	}

	public String getStatusString() {
		return statusDescription;
	}

	public void setStatusString(String statusString) {
		this.statusDescription = statusString;
	}

	public String toXMLString() {
		String xmlString = null;
		try {
			logger.method_entry_trace();
			StringBuilder sb = new StringBuilder();
			
			sb.append("<CloudTabActionResponse>\n");
			sb.append("\t<CTATabID>" + tabID + "</CTATabID>\n");
			sb.append("\t<CTACommand>" + command + "</CTACommand>\n");
			sb.append("\t<CTAResponse>" + response + "</CTAResponse>\n");
			sb.append("\t<CTAStatus>" + statusString + "</CTAStatus>\n");
			// Only the description is optional; the other four tags are written even when their
			// field is null.
			if (statusDescription != null) {
				sb.append("\t<CTAStatusString>" + statusDescription + "</CTAStatusString>\n");
			}
			sb.append("</CloudTabActionResponse>\n");
			
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
