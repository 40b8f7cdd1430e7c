package com.garbevia.bestring.datamodel;

/**
 * Static access to the app's open tabs: removeAll empties the OpenBestRingTabs the app uses,
 * which registers itself here when it is built.
 */
public class OpenTabs {
	private static OpenTabs instance = null;

	/**
	 * Set by the OpenBestRingTabs constructor. Until one is built, removeAll does nothing.
	 */
	static OpenBestRingTabs openBestRingTabs = null;

	public static OpenTabs getInstance() {
		if (instance == null)
			instance = new OpenTabs();
		return instance;
	}

	// Forgets the tabs in memory; saved tab files stay and are reloaded on the next refresh
	public void removeAll() {
		if (openBestRingTabs != null)
			openBestRingTabs.tabs.clear();
	}
}
