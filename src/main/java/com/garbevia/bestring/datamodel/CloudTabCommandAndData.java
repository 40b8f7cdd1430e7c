/*
 * Holds one command sent to the cloud tab service along with its identifying fields and a
 * command-specific payload, and converts it to and from a CloudTabCommandAndData XML element. The
 * command string decides which payload field is used: an authorization request, a raw CommandData
 * string, a single item, a list of items, a discount percentage, or an encrypted full transaction
 * for PROCESS. The XML constructor and toXMLString branch on the same command constants, so adding
 * a command means adding a matching branch to both. Text fields are escaped and unescaped through
 * CloudTabInfo's helpers, while the command and the payload are not.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;
import java.util.Date;

public class CloudTabCommandAndData {
	/**
	 * Command names are matched with compareTo, so they must match exactly, including case;
	 * commands with no branch below, such as CLOSE or GETTABS, carry no CommandData.
	 */
	public static final String AUTH = "auth"; // Performs an authorization request
	public static final String CLOSE = "close"; // Closes the tab
	public static final String CREATE = "create"; // Creates a new tab object
	public static final String DELETE = "delete"; // Deletes tab object
	public static final String GETTABS = "gettabs"; // Retrieves tab list
	public static final String GETCONTENT = "getcontent"; // Retrieves tab content
	public static final String GETCOUNT = "getcount"; // Gets the count of all tab objects for a particular client
	public static final String UPDATECONTENT = "updatecontent"; // Given new tab content, replaces old tab content
	public static final String TABSPILL = "tabspill"; // Spills the contents of the entire tab
	public static final String EMPDISCOUNT = "empdiscount"; // flags an item as employee discount
	public static final String ITEMCOMP = "itemcomp"; // Comps a an item
	public static final String TABCOMP = "tabcomp"; // Comps a tab
	public static final String ITEMSPILL = "itemspill"; // Spills a specific item in the tab
	public static final String TABVOID = "tabvoid"; // Voids a tab from the client system
	public static final String ADD = "add"; // Adds a list of items to a tab
	public static final String MERGE = "merge"; // Merges tabs
	public static final String LOCKTAB = "locktab"; // Locks the tab against other clerks
	public static final String UNLOCKTAB = "unlocktab"; // Unlocks the tab
	public static final String REMOVE = "remove"; // Removes a particular item from the tab
	public static final String ISLOCKED = "islocked"; // Checks to see if tab is locked
	public static final String TABDISCOUNT = "tabdiscount"; // Mark tab with a discount
	public static final String PROCESS = "process"; // Complete the final process step
	public static final String UPDATEPAYMENTDATA = "updatepaymentdata"; // Updates payment data

	private FCSLogger logger = null;

	private String tabID = null;
	private String command = null;
	/**
	 * Raw CommandData text, used by CREATE, MERGE, UPDATECONTENT, UPDATEPAYMENTDATA and ISLOCKED;
	 * it is neither escaped nor unescaped.
	 */
	private String commandData = null;
	private String clientTable = null;
	private String clientCode = null;
	private String clerkCode = null;
	private String dataString = null;

	/**
	 * Payload objects, each filled only for its command: authRequest for AUTH, brTransaction for
	 * PROCESS, itemList for ADD, individualItem for EMPDISCOUNT, ITEMCOMP, ITEMSPILL and REMOVE.
	 */
	private AuthorizationRequest authRequest = null;
	private BestRingTransaction brTransaction = null;
	private BestRingStringList stringList = null;
	private ArrayList<ProductItemSummary> itemList = null;
	private ProductItemSummary individualItem = null;

	/**
	 * Discount for TABDISCOUNT; stays 0.0 for every other command parsed from XML.
	 */
	private double discountPercentage = 0.0;
	
	/**
	 * Starts with every field empty, for building a command through the setters before calling
	 * toXMLString.
	 */
	public CloudTabCommandAndData () {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Reads the shared fields first, then the payload chosen by command; the catch also logs the
	 * whole message so a parse failure can be matched to its input, and any fields set before the
	 * failure are kept.
	 */
	public CloudTabCommandAndData (String xmlString) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();

			XMLParser parser = XMLParser.getInstance();

			// Identifying fields are unescaped because toXMLString escapes them; the command
			// itself is read as is.
			tabID = CloudTabInfo.unescape(parser.getTagValue("TabID", xmlString, XMLParser.NO_ATTRIBUTES));
			command = parser.getTagValue("Command", xmlString, XMLParser.NO_ATTRIBUTES);
			clientTable = CloudTabInfo.unescape(parser.getTagValue("ClientTable", xmlString, XMLParser.NO_ATTRIBUTES));
			clientCode = CloudTabInfo.unescape(parser.getTagValue("ClientCode", xmlString, XMLParser.NO_ATTRIBUTES));
			clerkCode = CloudTabInfo.unescape(parser.getTagValue("ClerkCode", xmlString, XMLParser.NO_ATTRIBUTES));

			// AUTH and CREATE are handled in a separate chain from the one below; since command
			// holds one value, at most one branch of the two chains runs.
			if (command.compareTo(AUTH) == 0) {
				authRequest = new AuthorizationRequest(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else if (command.compareTo(CREATE) == 0) {
				commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			}

			if (command.compareTo(PROCESS) == 0) {
				String encTrans = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
				if (encTrans != null) {
					EncryptionUtilities eu = new EncryptionUtilities();
					// The mode argument 2 pairs with the encrypt call in toXMLString; the two must
					// stay the same for a transaction to survive a round trip.
					String decTrans = eu.decrypt(encTrans, 2);
					brTransaction = new BestRingTransaction(decTrans, BestRingTransaction.FULL_TRANSACTION);
					// Stamps the local time the transaction was parsed, not a time carried in the
					// message.
					brTransaction.setCloudArrivalTimeStamp(new Date());
				}
			} else if (command.compareTo(ADD) == 0) {
				// Collects ProductItemSummary elements from anywhere in the message, not only from
				// inside CommandData.
				ArrayList<String> itemStrings = parser.getTagValues("ProductItemSummary", xmlString, XMLParser.NO_ATTRIBUTES);
				if (itemStrings != null) {
					// The list is created only when at least one item is found, so a message with
					// no items leaves itemList null rather than empty.
					if (itemStrings.size() > 0) {
						itemList = new ArrayList<ProductItemSummary>();
					}
					for (String itemString : itemStrings) {
						itemList.add(new ProductItemSummary(itemString));
					}
				}
			} else if (command.compareTo(MERGE) == 0) {
				commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			} else if (command.compareTo(UPDATECONTENT) == 0) {
				commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			} else if (command.compareTo(UPDATEPAYMENTDATA) == 0) {
				commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			} else if (command.compareTo(ISLOCKED) == 0) {
				commandData = parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES);
			} else if (command.compareTo(EMPDISCOUNT) == 0) {
				individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else if (command.compareTo(ITEMCOMP) == 0) {
				individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else if (command.compareTo(ITEMSPILL) == 0) {
				individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else if (command.compareTo(REMOVE) == 0) {
				individualItem = new ProductItemSummary(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES));
			} else if (command.compareTo(TABDISCOUNT) == 0) {
				// Parses the number written by toXMLString, for example the text 12.5 gives 12.5;
				// text that is not a number throws and is logged by the catch below.
				discountPercentage = Double.valueOf(parser.getTagValue("CommandData", xmlString, XMLParser.NO_ATTRIBUTES)).doubleValue();
			}
			
		} catch (Exception e) {
			logger.debug(null, xmlString);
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

	public String getCommandData() {
		return commandData;
	}

	public void setCommandData(String commandData) {
		this.commandData = commandData;
	}

	public String getClientTable() {
		return clientTable;
	}

	public void setClientTable(String clientTable) {
		this.clientTable = clientTable;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClerkCode() {
		return clerkCode;
	}

	public void setClerkCode(String clerkCode) {
		this.clerkCode = clerkCode;
	}

	public String getDataString() {
		return dataString;
	}

	public void setDataString(String dataString) {
		this.dataString = dataString;
	}

	public AuthorizationRequest getAuthRequest() {
		return authRequest;
	}

	public void setAuthRequest(AuthorizationRequest authRequest) {
		this.authRequest = authRequest;
	}

	public BestRingTransaction getBrTransaction() {
		return brTransaction;
	}

	public void setBrTransaction(BestRingTransaction brTransaction) {
		this.brTransaction = brTransaction;
	}

	public BestRingStringList getStringList() {
		return stringList;
	}

	public void setStringList(BestRingStringList stringList) {
		this.stringList = stringList;
	}

	public ArrayList<ProductItemSummary> getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList<ProductItemSummary> itemList) {
		this.itemList = itemList;
	}

	public ProductItemSummary getIndividualItem() {
		return individualItem;
	}

	public void setIndividualItem(ProductItemSummary individualItem) {
		this.individualItem = individualItem;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	/**
	 * Writes the shared tags only when set, then at most one CommandData payload chosen by
	 * command, mirroring the branches of the XML constructor; on an exception it logs and returns
	 * null.
	 */
	public String toXMLString() {
		String xmlString = null;
		try {
			logger.method_entry_trace();
			StringBuilder sb = new StringBuilder();
			
			sb.append("<CloudTabCommandAndData>\n");
			if (tabID != null) {
				sb.append("\t<TabID>" + CloudTabInfo.escape(tabID) + "</TabID>\n");
			}
			if (command != null) {
				sb.append("\t<Command>" + command + "</Command>\n");
			}
			if (clientTable != null) {
				sb.append("\t<ClientTable>" + CloudTabInfo.escape(clientTable) + "</ClientTable>\n");
			}
			if (clientCode != null) {
				sb.append("\t<ClientCode>" + CloudTabInfo.escape(clientCode) + "</ClientCode>\n");
			}
			if (clerkCode != null) {
				sb.append("\t<ClerkCode>" + CloudTabInfo.escape(clerkCode) + "</ClerkCode>\n");
			}
			
			// The transaction is serialized to XML and encrypted before being placed in
			// CommandData; a PROCESS command with no transaction gets no CommandData tag.
			if (command.compareTo(PROCESS) == 0) {
				if (brTransaction != null) {
					EncryptionUtilities eu = new EncryptionUtilities();
					String brtXML = brTransaction.toXMLString();
					String encTrans = eu.encrypt(brtXML, 2);
					sb.append("\t<CommandData>" + encTrans + "</CommandData>\n");
				}
			}
			
			if (command.compareTo(AUTH) == 0) {
				// Nested payloads are written as their own XML inside CommandData, unescaped, so
				// the XML constructor can hand the CommandData content straight to the matching
				// object constructor.
				sb.append("\t<CommandData>" + authRequest.toXMLString() + "</CommandData>\n");
			} else if (command.compareTo(CREATE) == 0) {
				sb.append("\t<CommandData>" + commandData + "</CommandData>\n");
			} else if (command.compareTo(EMPDISCOUNT) == 0) {
				sb.append("\t<CommandData>" + individualItem.toXMLString() + "</CommandData>\n");
			} else if (command.compareTo(ITEMCOMP) == 0) {
				sb.append("\t<CommandData>" + individualItem.toXMLString() + "</CommandData>\n");
			} else if (command.compareTo(ITEMSPILL) == 0) {
				sb.append("\t<CommandData>" + individualItem.toXMLString() + "</CommandData>\n");
			} else if (command.compareTo(REMOVE) == 0) {
				sb.append("\t<CommandData>" + individualItem.toXMLString() + "</CommandData>\n");
			} else if (command.compareTo(ADD) == 0) {
				// Item XML strings are concatenated with no separator inside one CommandData
				// element.
				sb.append("\t<CommandData>");
				for (ProductItemSummary piSum : itemList) {
					sb.append(piSum.toXMLString());
				}
				sb.append("</CommandData>\n");
			} else if (command.compareTo(TABDISCOUNT) == 0) {
				// A double concatenates in Java's default form, so 10 percent is written as 10.0.
				sb.append("\t<CommandData>" + discountPercentage + "</CommandData>\n");
			} else if (command.compareTo(MERGE) == 0) {
				sb.append("\t<CommandData>" + commandData + "</CommandData>\n");
			} else if (command.compareTo(UPDATECONTENT) == 0) {
				sb.append("\t<CommandData>" + commandData + "</CommandData>\n");
			} else if (command.compareTo(UPDATEPAYMENTDATA) == 0) {
				sb.append("\t<CommandData>" + commandData + "</CommandData>\n");
			} else if (command.compareTo(ISLOCKED) == 0) {
				sb.append("\t<CommandData>" + commandData + "</CommandData>\n");
			}
			
			sb.append("</CloudTabCommandAndData>\n");
			
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
