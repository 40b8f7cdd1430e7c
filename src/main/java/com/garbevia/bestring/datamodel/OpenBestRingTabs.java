package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The open tabs of the current bar. Local tabs are saved one file per tab, "<name>_tab.txt", in
 * the bar's folder (BestRingTab.writeTabToDisk); cloud tabs come from the server's replies.
 * The index of a tab in getTabs is the one the tab screens show and pass on.
 */
public class OpenBestRingTabs {
	private Context appContext;
	private LoginInfo loginInfo;

	/**
	 * Package-private so that OpenTabs.removeAll can clear it.
	 */
	ArrayList<BestRingTab> tabs = new ArrayList<BestRingTab>();

	public OpenBestRingTabs(Context appContext, LoginInfo loginInfo) {
		this.appContext = appContext;
		this.loginInfo = loginInfo;
		// Registers this as the instance OpenTabs clears. A later instance would replace it.
		OpenTabs.openBestRingTabs = this;
	}

	/**
	 * With refresh, the local tabs are reloaded from the bar's folder in file-name order. A tab
	 * already in memory is kept as it is (the same object the screens hold); tabs whose file is
	 * gone are dropped. Without refresh, the list is returned as it is.
	 */
	public ArrayList<BestRingTab> getTabs(Boolean refresh, Context context) {
		if (refresh) {
			ArrayList<BestRingTab> loadedTabs = new ArrayList<BestRingTab>();
			// The client name must be set before a refresh. For example, "Blue Moon Bar" gives the
			// folder "blue_moon_bar"; only spaces are replaced.
			String clientSubdir = loginInfo.getClientName().toLowerCase().replaceAll(" ", "_");
			// listFiles gives null when the folder does not exist yet, and the result is then an
			// empty list.
			File[] tabFiles = appContext.getFileStreamPath(clientSubdir).listFiles();

			if (tabFiles != null) {
				// listFiles has no set order. Sorting keeps each tab's index the same from one
				// refresh to the next.
				Arrays.sort(tabFiles);
				EncryptionUtilities eu = new EncryptionUtilities();
				for (File tabFile : tabFiles) {
					if (!tabFile.getName().endsWith("_tab.txt"))
						continue;

					// Reusing the tab already in memory keeps the object that the screens hold.
					BestRingTab brTab = getTabByFileName(tabFile.getName());
					if (brTab == null) {
						try {
							// The file is one line: the hex text of the key-3 encrypted tab XML
							BufferedReader reader = new BufferedReader(new FileReader(tabFile));
							String encryptedTab = reader.readLine();
							reader.close();

							// A null result means the line did not decrypt, and that file is
							// skipped.
							String tabXml = eu.decrypt(encryptedTab, 3);
							if (tabXml != null)
								brTab = new BestRingTab(tabXml, appContext);
						} catch (Exception e) {
							// A file that cannot be read or parsed is skipped; the other tabs
							// still load.
							Logger.errorNotify(e);
						}
					}
					if (brTab != null)
						loadedTabs.add(brTab);
				}
			}
			// Cloud tabs have no file, so a refresh drops them from the list.
			tabs = loadedTabs;
		}
		return tabs;
	}

	/**
	 * Replaces the tabs with the CloudTabInfo elements of a cloud tab reply.
	 */
	public ArrayList<BestRingTab> getTabs(String cloudXml, Context context) {
		ArrayList<BestRingTab> cloudTabs = new ArrayList<BestRingTab>();
		ArrayList<String> tabInfos = XMLParser.getInstance().getTagValues("CloudTabInfo", cloudXml, true);

		if (tabInfos != null) {
			for (String tabInfo : tabInfos) {
				cloudTabs.add(new BestRingTab(appContext, new CloudTabInfo(tabInfo)));
			}
		}
		// Any local tabs held in memory are replaced as well.
		tabs = cloudTabs;
		return tabs;
	}

	// The tab paid with this card (same number and expiry), or null
	public BestRingTab getTab(EncryptedPaymentData epd) {
		for (BestRingTab brTab : tabs) {
			if (brTab.getEpd() != null && brTab.getEpd().equals(epd))
				return brTab;
		}
		return null;
	}

	// The tab with this name, or null
	public BestRingTab getTab(String name) {
		for (BestRingTab brTab : tabs) {
			// name must not be null.
			if (name.equals(brTab.getTabName()))
				return brTab;
		}
		return null;
	}

	public void addToTabs(BestRingTab brTab) {
		tabs.add(brTab);
	}

	public void removeFromTabs(BestRingTab brTab) {
		tabs.remove(brTab);
	}

	/**
	 * Merges every selected tab other than the destination into the destination, then removes the
	 * merged tabs and deletes their files. selected has one flag per index of getTabs.
	 */
	public void mergeTabs(Context context, ArrayList<Boolean> selected, int destIndex) {
		// Indexes refer to the list as it is now.
		BestRingTab destTab = tabs.get(destIndex);
		ArrayList<BestRingTab> mergedTabs = new ArrayList<BestRingTab>();

		for (int i = 0; i < selected.size(); i++) {
			if (i != destIndex && Boolean.TRUE.equals(selected.get(i))) {
				BestRingTab srcTab = tabs.get(i);
				destTab.addTab(srcTab, context);
				mergedTabs.add(srcTab);
			}
		}

		// Removal waits until the merge loop is done. Removing inside that loop would shift the
		// indexes that selected refers to.
		for (BestRingTab srcTab : mergedTabs) {
			removeFromTabs(srcTab);
			srcTab.deleteTab(context);
		}
	}

	public int getOpenTabCount() {
		return tabs.size();
	}

	private BestRingTab getTabByFileName(String fileName) {
		for (BestRingTab brTab : tabs) {
			if (brTab.isLocal() && fileName.equals(brTab.getTabFileName()))
				return brTab;
		}
		return null;
	}
}
