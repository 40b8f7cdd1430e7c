package com.garbevia.bestring.stubs.server;

// Stands in for the app's server's cloud tab store (BestRingApi.postCloudTabAction): the open tabs of each
// client table, kept in memory as the app's own BestRingTab objects.

import android.content.Context;
import android.content.ContextWrapper;

import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.CloudTabInfo;
import com.garbevia.bestring.datamodel.CloudTabMergeRequest;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

///Tabs by client table, then by tab ID (BestRingTab.getTabID, the ID the app sends). Each command is answered with
///the CloudTabActionResponse XML that TabHomeActivity and ProductMenuActivity read.
public class CloudTabs {

	private final Context context;
	private final BestRingServer server;
	///BestRingTab's comp/spill/void/discount act on local tabs only and write the tab file; here that file goes to
	///the server's own folder, not the app's.
	private final Context tabFolder;
	private final Map<String, Map<String, BestRingTab>> tables = new HashMap<String, Map<String, BestRingTab>>();
	///The clerk who last asked (islocked) to pay each tab.
	private final Map<BestRingTab, String> payingClerks = new HashMap<BestRingTab, String>();

	CloudTabs(Context context, BestRingServer server) {
		this.context = context;
		this.server = server;
		final File folder = new File(context.getCacheDir(), "server-tabs");
		folder.mkdirs();
		tabFolder = new ContextWrapper(context) {
			@Override
			public File getFileStreamPath(String name) {
				return new File(folder, name);
			}
		};
	}

	///The open tabs of one client table, in the order they were created.
	public synchronized List<BestRingTab> getTabs(String clientTable) {
		return new ArrayList<BestRingTab>(tabs(clientTable).values());
	}

	private Map<String, BestRingTab> tabs(String clientTable) {
		Map<String, BestRingTab> tabs = tables.get(clientTable);
		if (tabs == null) {
			tabs = new LinkedHashMap<String, BestRingTab>();
			tables.put(clientTable, tabs);
		}
		return tabs;
	}

	///Closes the tab that the transaction paid, among those its clerk asked to pay (islocked): the tab it names,
	///else the tab whose card it carries, else the tab whose items it carries.
	synchronized void closePaid(BestRingTransaction brt) {
		Iterator<BestRingTab> open = tabs(brt.getClientName()).values().iterator();
		while (open.hasNext()) {
			BestRingTab tab = open.next();
			if (brt.getClerkID().equals(payingClerks.get(tab)) && paidBy(tab, brt)) {
				payingClerks.remove(tab);
				open.remove();
				return;
			}
		}
	}

	private static boolean paidBy(BestRingTab tab, BestRingTransaction brt) {
		if (brt.getTabName() != null) {
			return brt.getTabName().equals(tab.getTabName());
		}
		if (tab.getEpd() != null && brt.getEpd() != null && tab.getEpd().equals(brt.getEpd())) {
			return true;
		}
		List<String> tabItems = new ArrayList<String>();
		if (tab.getItems() != null) {
			for (ProductItemSummary summary : tab.getItems()) {
				for (int i = 0; i < summary.getCount(); i++) {
					addSold(tabItems, summary.getProductItem());
				}
			}
		}
		List<String> paidItems = new ArrayList<String>();
		if (brt.getItems() != null) {
			for (ProductItem item : brt.getItems()) {
				addSold(paidItems, item);
			}
		}
		Collections.sort(tabItems);
		Collections.sort(paidItems);
		return tabItems.equals(paidItems);
	}

	///Adds the name of a sold item; tax and tip rows are left out.
	private static void addSold(List<String> names, ProductItem item) {
		if (!item.isTax() && !item.isTip()) {
			names.add(item.getDescription());
		}
	}

	synchronized String action(String xml) throws IOException {
		CloudTabCommandAndData request = new CloudTabCommandAndData(xml);
		String command = request.getCommand();
		Map<String, BestRingTab> tabs = tabs(request.getClientTable());
		BestRingTab tab = request.getTabID() == null ? null : tabs.get(request.getTabID());
		CloudTabActionResponse answer = new CloudTabActionResponse(request.getTabID(), command, null);
		answer.setStatus(CloudTabActionResponse.OK);

		switch (command) {
			case CloudTabCommandAndData.GETCOUNT:
				answer.setResponse(String.valueOf(tabs.size()));
				break;
			case CloudTabCommandAndData.CREATE:
				BestRingTab created = new BestRingTab(request.getCommandData(), context);
				if (tabs.containsKey(created.getTabID()) && created.getEpd() != null) {
					// A card that already has a tab: the tab takes the new items.
					tabs.get(created.getTabID()).addTab(created, context);
					answer.setStatusString("CREATED");
				} else if (tabs.containsKey(created.getTabID())) {
					answer.setStatus(CloudTabActionResponse.WARN);
					answer.setStatusString("DUPLICATE");
				} else {
					tabs.put(created.getTabID(), created);
					answer.setStatusString("CREATED");
				}
				answer.setResponse(created.getTabID());
				break;
			case CloudTabCommandAndData.ADD:
				if (request.getItemList() != null) {
					for (ProductItemSummary summary : request.getItemList()) {
						// The cart's summaries start with its "Total Tax" row; the items carry their own tax.
						if (summary.getProductItem().isTax()) {
							continue;
						}
						for (int i = 0; i < summary.getCount(); i++) {
							tab.addItem(summary.getProductItem());
						}
					}
				}
				break;
			case CloudTabCommandAndData.MERGE:
				CloudTabMergeRequest merge = new CloudTabMergeRequest(request.getCommandData());
				BestRingTab destination = tabs.get(merge.getDestinationTab().getName());
				for (CloudTabInfo source : merge.getCtiList()) {
					destination.addTab(tabs.remove(source.getName()), context);
				}
				break;
			case CloudTabCommandAndData.TABCOMP:
			case CloudTabCommandAndData.TABSPILL:
			case CloudTabCommandAndData.TABVOID:
			case CloudTabCommandAndData.TABDISCOUNT:
				tab.setLocal(true);
				if (command.equals(CloudTabCommandAndData.TABCOMP)) {
					tab.compTab(tabFolder);
				} else if (command.equals(CloudTabCommandAndData.TABSPILL)) {
					tab.spillTab(tabFolder);
				} else if (command.equals(CloudTabCommandAndData.TABVOID)) {
					tab.voidTab(tabFolder);
				} else {
					tab.discountTab((float) request.getDiscountPercentage(), tabFolder);
				}
				tab.setLocal(false);
				// The tab stays until the app closes it after its process command.
				answer.setResponse(tab.toXMLString());
				break;
			case CloudTabCommandAndData.GETCONTENT:
				answer.setResponse(tab.toXMLString());
				break;
			case CloudTabCommandAndData.ISLOCKED:
				answer.setResponse(tab.isLocked() ? "yes" : "no");
				if (tab.isLocked() && !tab.getLockingClerkCode().equals(request.getCommandData())) {
					answer.setStatus(CloudTabActionResponse.LOCKED);
				} else {
					// The clerk asks before paying the tab: that clerk's next tab payment closes it.
					payingClerks.put(tab, request.getCommandData());
				}
				break;
			case CloudTabCommandAndData.PROCESS:
				answer.setResponse(server.transaction(XMLParser.getInstance().getTagValue("CommandData", xml, true)));
				break;
			case CloudTabCommandAndData.DELETE:
			case CloudTabCommandAndData.CLOSE:
				tabs.remove(request.getTabID());
				break;
			case CloudTabCommandAndData.GETTABS:
				break;
			default:
				answer.setStatus(CloudTabActionResponse.ERROR);
				answer.setStatusString("UNKNOWN COMMAND");
		}

		// These replies carry the whole list, which the app rebuilds its tabs from.
		if (command.equals(CloudTabCommandAndData.GETTABS) || command.equals(CloudTabCommandAndData.DELETE)
				|| command.equals(CloudTabCommandAndData.MERGE) || command.equals(CloudTabCommandAndData.TABDISCOUNT)
				|| command.equals(CloudTabCommandAndData.CLOSE)) {
			StringBuilder list = new StringBuilder();
			for (BestRingTab open : tabs.values()) {
				list.append(new CloudTabInfo(open.getTabID(), open.getStatus(), open.getTabSummary(true),
						open.getAuthAmount(), null, open.getClientCode(), open.getClientTable(),
						open.getAuthorizationCardType(), open.getTotal(), open.isLocked(), open.getLockingClerkCode())
						.toXMLString());
			}
			answer.setResponse(list.toString());
		}
		return answer.toXMLString();
	}
}
