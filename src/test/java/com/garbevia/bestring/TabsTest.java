/*
 * Robolectric tests that drive the tab screen from the product menu of both bars against a stub
 * server. They check which buttons the current selection enables, and what creating, swiping,
 * adding, merging, closing out, discounting, deleting, walking and paying do to the list, the tab
 * files and the server's tabs. Each test opens a bar with open, rings products onto the shared
 * cart with ring, and reaches the tab screen with tabs, which waits until the list shows the
 * expected number of rows. Every screen started is kept in screens so finished ones are destroyed
 * before the next starts and the rest at teardown; results between screens are handed back by hand
 * with receiveResult.
 */
package com.garbevia.bestring;

import static com.garbevia.bestring.AppFlow.alertMessage;
import static com.garbevia.bestring.AppFlow.alertTitle;
import static com.garbevia.bestring.AppFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.activities.TabPaymentActivity;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.stubs.server.BestRingServer;
import com.garbevia.bestring.userinterface.ItemModificationDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.utilities.EncryptionUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

///Jobs 11-20: the tab screen on the local-tab bar (Main Bar) and the cloud-tab bar (VIP Lounge).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaders.BulkIn.class)
public class TabsTest {

	///Swipes (track 1 then track 2) of cards in stubs/server/data: RIVERA's is good, BLAKE's is on the declined list.
	private static final String RIVERA = "%B4716550212345673^RIVERA/ALEX^2912101000000?;4716550212345673=29121010000?";
	/**
	 * The row name a swipe of RIVERA's card gives: surname, first name, a tab character, then the
	 * card's last four digits; tests look it up in the list and among the server's tabs.
	 */
	private static final String RIVERA_TAB = "RIVERA, ALEX \t5673";
	/**
	 * Swiped only in the declined-card test, after the declined-list service has run to its end.
	 */
	private static final String BLAKE = "%B4929000011112224^BLAKE/JORDAN^2912101000000?;4929000011112224=29121010000?";

	/**
	 * A fresh stub server for each test, stopped in stopServer after the screens are closed.
	 */
	private BestRingServer server;
	private ProductMenuActivity menu;
	/**
	 * Set by open; it picks whether shownCount reads the server's tab list or the local tab files.
	 */
	private boolean cloud;
	/**
	 * Every controller built by start, in start order; destroyFinished and stopServer walk it to
	 * tear the screens down.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = BestRingServer.start(AppFlow.app());
	}

	///Also closes the screens still open (a tab screen's USB swiper reader runs until its screen pauses).
	@After
	public void stopServer() {
		for (ActivityController<?> screen : screens) {
			// Screens already destroyed by destroyFinished are skipped, so none is taken through
			// destroy twice.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		server.stop();
	}

	private void open(String bar) throws Exception {
		// Any bar other than the cloud one is treated as local.
		cloud = AppFlow.CLOUD_BAR.equals(bar);
		menu = AppFlow.openBar(bar);
	}

	///Rings up the products at these places of the menu's first page.
	private void ring(int... places) {
		GridView grid = menu.findViewById(R.id.product_list);
		for (int place : places) {
			// The adapter builds the cell passed as the clicked view, and the place serves as both
			// position and id.
			grid.performItemClick(grid.getAdapter().getView(place, null, grid), place, place);
		}
	}

	///"# TABS" from the menu; in cloud mode the list comes with the gettabs reply.
	private TabHomeActivity tabs(int expected) throws Exception {
		// press first asserts that the button is enabled.
		press(menu, R.id.tabHomeButton);
		final TabHomeActivity home = start(menu, TabHomeActivity.class);
		// A cloud list arrives with the server's reply, so this polls until the row count matches
		// instead of checking once.
		AppFlow.waitFor(() -> count(home) == expected);
		return home;
	}

	///Starts the screen `from` asked for, as AppFlow.next does. Android destroys a screen that has finished;
	///Robolectric keeps it attached, so the ones that finished are destroyed here first.
	private <T extends Activity> T start(Activity from, Class<T> type) {
		// Finished screens are paused here, which stops their swiper readers, before the next
		// screen is built.
		destroyFinished();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the screen asked for a different activity than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the screen through create, start and resume, so it behaves like a screen on
		// display.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private void destroyFinished() {
		for (ActivityController<?> screen : screens) {
			if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	///Creates a named tab holding the products rung up.
	private void createTab(String name, int... places) throws Exception {
		// The cart must hold the products before the tab screen opens; with no places the tab is
		// created empty, as in job16CloudCompOfATabOpenedBeforeItsFirstOrder.
		ring(places);
		// shownCount is the number of rows the new screen will list, so Create is pressed only
		// once the list is complete.
		final TabHomeActivity home = tabs(shownCount());
		press(home, R.id.BestRingTabCreateButton);
		AppFlow.enter(name);
		// A cloud creation finishes the screen only after the server replies, so waiting covers
		// both bars.
		AppFlow.waitFor(home::isFinishing);
	}

	private int shownCount() throws Exception {
		// For example, after two createTab calls on the local bar this is 2 because two files sit
		// under main_bar.
		return cloud ? server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).size() : tabFiles().length;
	}

	private static File[] tabFiles() {
		File[] files = AppFlow.app().getFileStreamPath("main_bar").listFiles();
		// listFiles gives null while main_bar does not exist, so before the first tab is saved the
		// count is zero.
		return files == null ? new File[0] : files;
	}

	///Rows in the list (without building them).
	private static int count(TabHomeActivity home) {
		ListView list = home.findViewById(R.id.BestRingTabList);
		// A list whose adapter is not set yet, as before a cloud reply arrives, counts as empty.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static List<String> shown(TabHomeActivity home) {
		ListView list = home.findViewById(R.id.BestRingTabList);
		List<String> names = new ArrayList<String>();
		// Each row is built fresh from the adapter and its name read, so the names follow adapter
		// order, which tap and status index into.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.BestRingTabName)).getText().toString());
		}
		return names;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String status(TabHomeActivity home, String name) {
		ListView list = home.findViewById(R.id.BestRingTabList);
		// Finds the row by its name's place in shown; the name must be listed.
		return ((TextView) row(list, shown(home).indexOf(name)).findViewById(R.id.BestRingTabStatus)).getText().toString();
	}

	///Taps the tab's row (a tap toggles its selection).
	private static void tap(TabHomeActivity home, String name) {
		ListView list = home.findViewById(R.id.BestRingTabList);
		int i = shown(home).indexOf(name);
		list.performItemClick(row(list, i), i, i);
	}

	///A clerk can press only an enabled button.
	private static void press(Activity screen, int id) {
		// The id's resource name is the failure message, for example "BestRingTabPaymentButton
		// enabled".
		assertTrue(screen.getResources().getResourceEntryName(id) + " enabled", enabled(screen, id));
		screen.findViewById(id).performClick();
	}

	private static boolean enabled(Activity screen, int id) {
		return screen.findViewById(id).isEnabled();
	}
	/**
	 * Clicks OK only if the typed text enabled it, then reports whether OK is enabled: a refused
	 * code gives false and an accepted one true, as closeOut and delete check.
	 */
	private static boolean enter(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.singleFieldEntry)).setText(text);
		View ok = dialog.findViewById(R.id.singleFieldOKButton);
		if (ok.isEnabled()) {
			ok.performClick();
		}
		return ok.isEnabled();
	}

	///A keyboard-style swiper typing the tracks into the name field, Enter ending the swipe.
	private static void swipe(TabHomeActivity home, String tracks) {
		AppFlow.keyboardSwipe(home.findViewById(R.id.BestRingTabNameEntry), tracks);
	}

	///The connection of the screen's MagTek USB swiper.
	private static ShadowUsbDeviceConnection magTek(TabHomeActivity home) {
		// Both fields are private and read by reflection, so these names must match the fields of
		// the screen and of the card reader.
		BounceDeviceManager devices = ReflectionHelpers.getField(home, "mDeviceManager");
		// The extracted Robolectric shadow lets writeIncomingData feed bytes into the connection
		// as if a card were swiped.
		return Shadow.extract(ReflectionHelpers.getField(devices.getCardReader(), "mConnection"));
	}

	private BestRingTab serverTab(String name) {
		// A linear search of the cloud bar's tabs on the server by tab ID; null when none matches,
		// which job18CloudDelete asserts.
		for (BestRingTab tab : server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR)) {
			if (tab.getTabID().equals(name)) {
				return tab;
			}
		}
		return null;
	}
	private String batched() {
		// The menu's count of queued transactions, for example "# Batched Trans: 3" after three
		// close-outs.
		return ((TextView) menu.findViewById(R.id.batchedTextView)).getText().toString();
	}

	@Test
	public void job11LocalListSearchShowAllAndButtonsBySelection() throws Exception {
		// With no tabs yet, Show All keeps zero rows and Menu goes back to the menu; the third tab
		// is then named by a card swipe, not typed.
		open(AppFlow.LOCAL_BAR);
		TabHomeActivity none = tabs(0);
		press(none, R.id.BestRingTabShowAllButton);
		assertEquals("no open tabs", 0, count(none));
		press(none, R.id.BestRingTabMenuButton);
		createTab("Bar One", 0);
		createTab("Patio", 1);
		ring(2);
		swipe(tabs(2), RIVERA);
		TabHomeActivity home = tabs(3);
		// Refresh is only offered for cloud lists.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.BestRingTabRefreshButton).getVisibility());
		// With nothing selected, Create is offered and Payment is not.
		assertTrue(enabled(home, R.id.BestRingTabCreateButton));
		assertFalse(enabled(home, R.id.BestRingTabPaymentButton));

		tap(home, "Patio");
		assertFalse(enabled(home, R.id.BestRingTabCreateButton));
		assertTrue(enabled(home, R.id.BestRingTabPaymentButton));
		assertTrue(enabled(home, R.id.BestRingTabDiscountButton));
		assertTrue(enabled(home, R.id.BestRingTabCloseButton));
		assertFalse("the cart is empty", enabled(home, R.id.BestRingTabAddButton));
		assertFalse(enabled(home, R.id.BestRingTabMergeButton));
		// With two tabs selected, Merge is offered but single-tab actions such as Payment and
		// Delete are not.
		tap(home, "Bar One");
		assertTrue(enabled(home, R.id.BestRingTabMergeButton));
		assertFalse(enabled(home, R.id.BestRingTabPaymentButton));
		assertFalse(enabled(home, R.id.BestRingTabDeleteButton));
		// Tapping both again clears the selection before searching.
		tap(home, "Patio");
		tap(home, "Bar One");

		((EditText) home.findViewById(R.id.BestRingTabNameEntry)).setText("bar");
		// The name search for "bar" matches "Bar One" regardless of case.
		press(home, R.id.BestRingTabSearchButton);
		assertEquals(List.of("Bar One"), shown(home));
		((EditText) home.findViewById(R.id.BestRingTabNameEntry)).setText("");
		((EditText) home.findViewById(R.id.BestRingTabCardTypeEntry)).setText("VISA");
		// The card-type search finds only the swiped card tab.
		press(home, R.id.BestRingTabSearchButton);
		assertEquals(List.of(RIVERA_TAB), shown(home));
		tap(home, RIVERA_TAB);
		assertFalse("a card tab is not walked", enabled(home, R.id.BestRingTabCloseButton));
		// Show All brings back all three rows after a search.
		press(home, R.id.BestRingTabShowAllButton);
		assertEquals(3, shown(home).size());
	}

	@Test
	public void job11CloudRefreshShowsTheServerListAndALockedTabCannotBeSelected() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0);
		createTab("Table 2", 1);
		TabHomeActivity home = tabs(2);
		// Refresh is shown on the cloud bar.
		assertEquals(View.VISIBLE, home.findViewById(R.id.BestRingTabRefreshButton).getVisibility());
		// Created through a second tab screen while home stays open, so home only lists it after
		// Refresh.
		createTab("Table 3", 2);
		BestRingTab table2 = serverTab("Table 2");
		ReflectionHelpers.setField(table2, "locked", true);
		ReflectionHelpers.setField(table2, "lockingClerkCode", "B0202");
		// The lock is set directly on the server's own tab object, so only a refreshed list
		// reflects it.
		press(home, R.id.BestRingTabRefreshButton);
		AppFlow.waitFor(() -> count(home) == 3);

		tap(home, "Table 2");
		// The tap on the locked row selects nothing, so Create stays enabled and Payment stays
		// disabled.
		assertTrue("locked by another clerk", enabled(home, R.id.BestRingTabCreateButton));
		assertFalse(enabled(home, R.id.BestRingTabPaymentButton));
		tap(home, "Table 1");
		assertTrue(enabled(home, R.id.BestRingTabPaymentButton));
		assertTrue(enabled(home, R.id.BestRingTabCompButton));
		assertFalse("walking is for local tabs", enabled(home, R.id.BestRingTabCloseButton));
	}

	@Test
	public void job12LocalNamedTabTakesTheCart() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		ring(1, 2);
		TabHomeActivity home = tabs(1);
		press(home, R.id.BestRingTabCreateButton);
		Dialog newTab = ShadowDialog.getLatestDialog();
		// The 31-character name is refused with an alert, and the dialog stays open for the next
		// try.
		enter(newTab, "A name of thirty-one characters");
		assertEquals("INVALID TAB NAME", alertTitle());
		enter(newTab, "Bar One");
		assertEquals("A Tab With This Name Already Exists", alertTitle());
		assertFalse(home.isFinishing());

		// A unique name finishes the screen with RESULT_OK, moves the cart into a file named after
		// the tab and empties the cart.
		enter(newTab, "Patio");
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertTrue(ShoppingCart.getInstance().isEmpty());
		assertTrue(new File(AppFlow.app().getFileStreamPath("main_bar"), "Patio_tab.txt").exists());
		// Places 1 and 2 of the menu: 7.70 + 8.25 = 15.95, the same prices the other local totals
		// add up.
		assertEquals("2 Item(s) Total $15.95", status(tabs(2), "Patio"));
	}

	@Test
	public void job12CloudDuplicateNameIsRefusedByTheServer() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0);
		assertEquals("Table 1", server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).get(0).getTabID());
		assertTrue(ShoppingCart.getInstance().isEmpty());

		ring(1);
		TabHomeActivity home = tabs(1);
		press(home, R.id.BestRingTabCreateButton);
		AppFlow.enter("Table 1");
		// The refusal comes back from the server, so the alert is awaited rather than checked at
		// once.
		AppFlow.waitFor(() -> alertTitle() != null);
		assertEquals("A Tab With This Name Already Exists", alertTitle());
		assertFalse(home.isFinishing());
		// The server keeps a single tab, so the duplicate was not stored.
		assertEquals(1, server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).size());
		// nor listed
		press(home, R.id.BestRingTabShowAllButton);
		assertEquals(1, count(home));
	}

	@Test
	public void job13LocalUsbSwipeOpensATabAndAKeyboardSwipeOfTheSameCardReusesIt() throws Exception {
		// Attached first so the tab screen built later holds a reader connection that magTek can
		// reach.
		UsbReaders.attachSwiper();
		open(AppFlow.LOCAL_BAR);
		ring(0);
		TabHomeActivity home = tabs(0);
		// The bytes come through the USB connection; this first swipe opens a new card tab holding
		// place 0.
		magTek(home).writeIncomingData(RIVERA.getBytes());
		AppFlow.waitFor(home::isFinishing);
		assertTrue(ShoppingCart.getInstance().isEmpty());

		ring(1, 2);
		home = tabs(1);
		// A keyboard swipe of the same card adds places 1 and 2 to that tab instead of opening
		// another: 6.60 + 7.70 + 8.25 = 22.55 over three items.
		swipe(home, RIVERA);
		assertTrue(home.isFinishing());
		assertEquals("3 Item(s) Total $22.55", status(tabs(1), RIVERA_TAB));
		// The file name joins the surname, first name and last four digits with underscores.
		File file = new File(AppFlow.app().getFileStreamPath("main_bar"), "RIVERA_ALEX_5673_tab.txt");
		// the card the tab keeps in its file can pay
		String xml = new EncryptionUtilities().decrypt(Files.readAllLines(file.toPath()).get(0), 3);
		// Rebuilt from the decrypted first line of its file, the tab still holds card data usable
		// for payment.
		assertTrue(new BestRingTab(xml, AppFlow.app()).getEpd().canUsePaymentData());
	}

	@Test
	public void job13BadExpiredDeclinedAndUnusableSwipesGetTheirAlerts() throws Exception {
		open(AppFlow.LOCAL_BAR);
		// The service is run until it stops itself so the declined list is in place before BLAKE
		// is swiped.
		ServiceController<DeclinedCardListService> declined = Robolectric.buildService(DeclinedCardListService.class).create();
		AppFlow.waitFor(() -> shadowOf(declined.get()).isStoppedBySelf());
		ring(0);
		TabHomeActivity home = tabs(0);

		// Track 1 alone, without the track 2 that follows ';', is reported as a bad swipe.
		swipe(home, "%B4716550212345673^RIVERA/ALEX^2912101000000?");
		assertEquals("BAD SWIPE or BAD MAGNETIC STRIP", alertMessage());
		// Each rewrite changes the same digits in both tracks and must give its own alert while
		// the screen stays open.
		swipe(home, RIVERA.replace("2912", "2001"));
		assertEquals("CARD HAS EXPIRED : 01/20", alertMessage());
		swipe(home, BLAKE);
		assertEquals("CARD DECLINED", alertTitle());
		swipe(home, RIVERA.replace("2912101", "2912120"));
		assertEquals("UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", alertMessage());
		assertFalse(home.isFinishing());
		// No rejected swipe leaves a tab file behind.
		assertEquals(0, tabFiles().length);
	}

	@Test
	public void job13CloudSwipeCreatesTheCardTabOnTheServerAndASecondSwipeReusesIt() throws Exception {
		open(AppFlow.CLOUD_BAR);
		ring(0);
		TabHomeActivity home = tabs(0);
		swipe(home, RIVERA);
		AppFlow.waitFor(home::isFinishing);
		assertTrue(ShoppingCart.getInstance().isEmpty());
		// The server's copy of the card tab holds the one item rung up.
		assertEquals(1, serverTab(RIVERA_TAB).getNumberOfItems());

		ring(1, 2);
		TabHomeActivity again = tabs(1);
		swipe(again, RIVERA);
		AppFlow.waitFor(again::isFinishing);
		assertTrue(ShoppingCart.getInstance().isEmpty());
		// One item from the first swipe plus two from the second, on the same server tab.
		assertEquals(3, serverTab(RIVERA_TAB).getNumberOfItems());
		assertEquals(List.of(RIVERA_TAB), shown(tabs(1)));
	}

	@Test
	public void job14AddTheCartToATab() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		ring(1);
		TabHomeActivity home = tabs(1);
		// Selecting one tab while the cart holds items enables Add.
		tap(home, "Bar One");
		press(home, R.id.BestRingTabAddButton);
		assertTrue(home.isFinishing());
		assertTrue(ShoppingCart.getInstance().isEmpty());
		// 6.60 for place 0 plus 7.70 for place 1 gives 14.30.
		assertEquals("2 Item(s) Total $14.30", status(tabs(1), "Bar One"));
	}

	///The tab is saved in English, then read back and saved again in German (decimal commas, its own dates).
	@Test
	public void job14AddTheCartToATabRebuiltFromItsFileAfterTheLanguageChanged() throws Exception {
		// Kept so finally can restore it and later tests run in the default language.
		Locale language = Locale.getDefault();
		try {
			open(AppFlow.LOCAL_BAR);
			createTab("Bar One", 0);
			// Changed only after the tab was saved, so its file holds English numbers.
			Locale.setDefault(Locale.GERMANY);
			destroyFinished();
			// Leaving the bar through the menu's confirmation makes the reopened bar rebuild the
			// tab from its file.
			press(menu, R.id.clientListButton);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppFlow.idle();
			open(AppFlow.LOCAL_BAR);
			ring(1);
			TabHomeActivity home = tabs(1);
			tap(home, "Bar One");
			press(home, R.id.BestRingTabAddButton);
			assertTrue(home.isFinishing());
			// The same 14.30 as in English, now with a decimal comma.
			assertEquals("2 Item(s) Total $14,30", status(tabs(1), "Bar One"));
		} finally {
			Locale.setDefault(language);
		}
	}

	@Test
	public void job14CloudAddEmptiesTheCartWhenTheServerTookIt() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0);
		ring(1);
		TabHomeActivity home = tabs(1);
		tap(home, "Table 1");
		press(home, R.id.BestRingTabAddButton);
		// Add on the cloud bar finishes only after the server accepts the cart.
		assertFalse("waits for the server", home.isFinishing());
		AppFlow.waitFor(home::isFinishing);
		assertTrue(ShoppingCart.getInstance().isEmpty());
		assertEquals(2, serverTab("Table 1").getNumberOfItems());
	}

	///Selects the tabs and merges them into the destination, the first of them in the list.
	private void merge(TabHomeActivity home, String destination, String... sources) throws Exception {
		for (String source : sources) {
			tap(home, source);
		}
		tap(home, destination);
		press(home, R.id.BestRingTabMergeButton);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = dialog.findViewById(R.id.tabDestList);
		// Picks the first destination offered and checks that choosing one enables OK.
		choices.performItemClick(row(choices, 0), 0, 0);
		assertTrue(dialog.findViewById(R.id.tabDestOKButton).isEnabled());
		dialog.findViewById(R.id.tabDestOKButton).performClick();
	}

	@Test
	public void job15LocalMergeKeepsEachTaxOnce() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		createTab("Deck", 2);
		createTab("Patio", 1);
		TabHomeActivity home = tabs(3);
		// Patio and Deck merge into Bar One: 6.60 + 8.25 + 7.70 = 22.55, the same as the three
		// products rung onto one tab.
		merge(home, "Bar One", "Patio", "Deck");
		assertEquals(List.of("Bar One"), shown(home));
		assertEquals("3 Item(s) Total $22.55", status(home, "Bar One"));
		// The files of the merged-away tabs are removed.
		assertEquals(1, tabFiles().length);
	}

	///On the tab's pay screen, takes each of these rows off (or comps it, with the modify code), then goes back to
	///the menu.
	private void changeRows(String name, boolean comp, String... rows) throws Exception {
		// Opens the list with every current tab so the named row can be tapped.
		TabHomeActivity home = tabs(shownCount());
		tap(home, name);
		press(home, R.id.BestRingTabPaymentButton);
		TabPaymentActivity pay = start(home, TabPaymentActivity.class);
		for (String row : rows) {
			// PaymentTest.modify opens the item dialog for the row with this label.
			ItemModificationDialog mod = PaymentTest.modify(pay, row);
			if (comp) {
				// A comp needs the code typed into the admin field before the comp option is
				// chosen.
				type(mod.findViewById(R.id.adminCodeText), "1234", false);
				mod.findViewById(R.id.compRB).performClick();
			} else {
				PaymentTest.zoom(mod, false);
			}
			mod.findViewById(R.id.modButton).performClick();
			AppFlow.idle();
		}
		press(pay, R.id.tabPaymentMenuButton);
		// The pay screen's result is passed to the tab screen by hand so it reacts as it would on
		// return.
		shadowOf(home).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
	}

	///Two tabs lose all their rows, the "Total Tax" row last; one takes a merge of a tab with a comped item, the
	///other a cart.
	@Test
	public void job15And14TabsWhoseRowsWereAllTakenOffTakeAMergeAndACart() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		createTab("Deck", 0);
		// Patio holds two of the place-1 product.
		createTab("Patio", 1, 1);
		changeRows("Bar One", false, "Lager", "Total Tax: ");
		changeRows("Deck", false, "Lager", "Total Tax: ");
		// One IPA is comped, so Patio keeps both items but is charged for one.
		changeRows("Patio", true, "IPA");
		TabHomeActivity home = tabs(3);
		merge(home, "Bar One", "Patio");
		// Bar One had no rows left, so after the merge it holds Patio's two items at one charge of
		// 7.70.
		assertEquals("2 Item(s) Total $7.70", status(home, "Bar One"));
		ring(2);
		home = tabs(2);
		tap(home, "Deck");
		press(home, R.id.BestRingTabAddButton);
		// Deck, also emptied, takes the cart: one item at 8.25.
		assertEquals("1 Item(s) Total $8.25", status(tabs(2), "Deck"));
	}

	@Test
	public void job15CloudMerge() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0);
		createTab("Table 2", 2);
		TabHomeActivity home = tabs(2);
		merge(home, "Table 1", "Table 2");
		AppFlow.waitFor(() -> count(home) == 1);
		// The server's total for places 0 and 2; cloud statuses read "N Item(s), $T" without the
		// word Total.
		assertEquals(28.6, serverTab("Table 1").getTotal(), 0.001);
		assertEquals("2 Item(s), $28.60", status(home, "Table 1"));
		// tabs picked from a search, whose rows are not at their places in the whole list
		createTab("Deck", 2);
		createTab("Table 3", 0);
		TabHomeActivity searched = tabs(3);
		((EditText) searched.findViewById(R.id.BestRingTabNameEntry)).setText("table");
		press(searched, R.id.BestRingTabSearchButton);
		// In the filtered list the selected rows sit at other places than in the full list, so the
		// merge must act on the tabs themselves.
		merge(searched, "Table 1", "Table 3");
		AppFlow.waitFor(() -> count(searched) == 2);
		// After the merge the full list returns, Deck included.
		assertEquals(List.of("Table 1", "Deck"), shown(searched));
		// 28.6 plus Table 3, which holds place 0 alone: 41.8 - 28.6 = 13.2.
		assertEquals(41.8, serverTab("Table 1").getTotal(), 0.001);
	}

	private void closeOut(TabHomeActivity home, String name, int button) {
		tap(home, name);
		press(home, button);
		Dialog code = ShadowDialog.getLatestDialog();
		// 4321 leaves OK disabled; 1234 enables it and the tab is closed out.
		assertFalse(enter(code, "4321"));
		assertTrue(enter(code, "1234"));
	}

	@Test
	public void job16LocalCompSpillVoidQueueZeroTransactions() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		createTab("Deck", 1);
		createTab("Patio", 2);
		TabHomeActivity home = tabs(3);
		closeOut(home, "Bar One", R.id.BestRingTabCompButton);
		closeOut(home, "Deck", R.id.BestRingTabSpillButton);
		closeOut(home, "Patio", R.id.BestRingTabVoidButton);
		assertEquals(0, shown(home).size());
		assertEquals(0, tabFiles().length);
		// Each close-out queues one transaction, counted on the menu once the queue catches up.
		AppFlow.waitFor(() -> batched().equals("# Batched Trans: 3"));
	}

	@Test
	public void job16CloudCompSpillVoidSendTheZeroTransactionAndCloseTheTab() throws Exception {
		open(AppFlow.CLOUD_BAR);
		ring(0);
		TabHomeActivity first = tabs(0);
		swipe(first, RIVERA);
		AppFlow.waitFor(first::isFinishing);
		createTab("Table 2", 1);
		createTab("Table 3", 2);
		TabHomeActivity home = tabs(3);
		closeOut(home, RIVERA_TAB, R.id.BestRingTabCompButton);
		// Each close-out waits for the server to drop the row before the next one starts.
		AppFlow.waitFor(() -> count(home) == 2);
		closeOut(home, "Table 2", R.id.BestRingTabSpillButton);
		AppFlow.waitFor(() -> count(home) == 1);
		closeOut(home, "Table 3", R.id.BestRingTabVoidButton);
		AppFlow.waitFor(() -> count(home) == 0);
		assertEquals(0, server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).size());
		assertEquals(3, server.getTransactions().size());
		for (String transaction : server.getTransactions()) {
			// Comp, spill and void each send a sale with a zero total.
			assertTrue(transaction.contains("<Total>0.0</Total>"));
		}
	}

	@Test
	public void job16CloudCompOfATabOpenedBeforeItsFirstOrder() throws Exception {
		open(AppFlow.CLOUD_BAR);
		// No places are rung, so the tab is opened with nothing on it.
		createTab("Table 1");
		TabHomeActivity home = tabs(1);
		closeOut(home, "Table 1", R.id.BestRingTabCompButton);
		AppFlow.waitFor(() -> count(home) == 0);
		assertEquals(1, server.getTransactions().size());
	}

	///Discount dialog: the code typed, then the percentage key by key (OK is checked on key events).
	private static boolean discount(Dialog dialog, String code, String percent) {
		((EditText) dialog.findViewById(R.id.duelFieldEntry1)).setText(code);
		EditText field = dialog.findViewById(R.id.duelFieldEntry2);
		field.setText("");
		type(field, percent, false);
		return dialog.findViewById(R.id.duelFieldOKButton).isEnabled();
	}

	private Dialog discountDialog(TabHomeActivity home, String name) {
		tap(home, name);
		press(home, R.id.BestRingTabDiscountButton);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Refused: 0 percent, over 100, the wrong code, and a number too long.
		assertFalse(discount(dialog, "1234", "0"));
		assertFalse(discount(dialog, "1234", "101"));
		assertFalse(discount(dialog, "4321", "50"));
		assertFalse(discount(dialog, "1234", "99999999999"));
		((EditText) dialog.findViewById(R.id.duelFieldEntry2)).setText("50");
		assertTrue("a pasted percentage enables OK too", dialog.findViewById(R.id.duelFieldOKButton).isEnabled());
		// Typed again key by key so the dialog checks it before OK is clicked.
		assertTrue(discount(dialog, "1234", "50"));
		dialog.findViewById(R.id.duelFieldOKButton).performClick();
		return dialog;
	}

	@Test
	public void job17LocalDiscountOneToHundredPercent() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0, 1);
		TabHomeActivity home = tabs(1);
		discountDialog(home, "Bar One");
		// Half of 14.30 is 7.15.
		assertEquals("2 Item(s) DISCOUNTED $7.15", status(home, "Bar One"));
		tap(home, "Bar One");
		// Once discounted, the tab no longer offers the Discount button.
		assertFalse("a tab is discounted once", enabled(home, R.id.BestRingTabDiscountButton));
	}

	@Test
	public void job17CloudDiscount() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0, 1);
		TabHomeActivity home = tabs(1);
		discountDialog(home, "Table 1");
		// The server applies the discount and the list changes later, so both are awaited.
		AppFlow.waitFor(() -> serverTab("Table 1").getStatusString().equals("DISCOUNTED"));
		assertEquals(13.2, serverTab("Table 1").getTotal(), 0.001);
		AppFlow.waitFor(() -> status(home, "Table 1").equals("2 Item(s), $13.20"));
	}

	private void delete(TabHomeActivity home, String name) {
		tap(home, name);
		press(home, R.id.BestRingTabDeleteButton);
		Dialog code = ShadowDialog.getLatestDialog();
		assertFalse("the modify code does not delete", enter(code, "1234"));
		assertTrue(enter(code, "4321"));
	}

	@Test
	public void job18LocalDeleteBehindTheRemoveCode() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		TabHomeActivity home = tabs(1);
		delete(home, "Bar One");
		// The deleted tab leaves both the list and the tab files.
		assertEquals(0, shown(home).size());
		assertEquals(0, tabFiles().length);
	}

	@Test
	public void job18CloudDelete() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0);
		createTab("Table 2", 1);
		TabHomeActivity home = tabs(2);
		delete(home, "Table 1");
		AppFlow.waitFor(() -> shown(home).equals(List.of("Table 2")));
		// The deleted tab is gone from the server as well.
		assertEquals(null, serverTab("Table 1"));
	}

	@Test
	public void job19WalkAfterTheConfirmation() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		TabHomeActivity home = tabs(1);
		tap(home, "Bar One");
		// Close walks the tab: it asks for confirmation first, then for the code.
		press(home, R.id.BestRingTabCloseButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertTrue(AppFlow.enter("1234"));
		assertEquals(0, shown(home).size());
		assertEquals(0, tabFiles().length);
		// A walk queues one transaction.
		AppFlow.waitFor(() -> batched().equals("# Batched Trans: 1"));
	}

	@Test
	public void job20LocalPayATabRebuiltFromItsFileAndTheListComesBackWithoutIt() throws Exception {
		open(AppFlow.LOCAL_BAR);
		createTab("Bar One", 0);
		createTab("Patio", 1);
		// Leaving the bar forgets the tabs in memory: back in it, they are rebuilt from their files.
		destroyFinished();
		// Confirming the client-list button leaves the bar.
		press(menu, R.id.clientListButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		open(AppFlow.LOCAL_BAR);
		TabHomeActivity home = tabs(2);
		tap(home, "Patio");
		press(home, R.id.BestRingTabPaymentButton);
		TabPaymentActivity pay = start(home, TabPaymentActivity.class);
		// Patio's place in the rebuilt list, second after Bar One.
		assertEquals(1, pay.getIntent().getIntExtra("tabindex", -1));
		TextView summary = pay.findViewById(R.id.tabPaymentCartSummaryText);
		assertEquals("TAB SUMMARY :1 Item(s), $7.70", summary.getText().toString());
		press(pay, R.id.tabPaymentApplyCouponButton);
		Dialog coupon = ShadowDialog.getLatestDialog();
		((EditText) coupon.findViewById(R.id.applyCouponLabelEntry)).setText("HAPPY HOUR");
		((EditText) coupon.findViewById(R.id.applyCouponAmountEntry)).setText("1.00");
		((EditText) coupon.findViewById(R.id.applyCouponCodeEntry)).setText("1234");
		assertTrue(coupon.findViewById(R.id.applyCouponOKButton).isEnabled());
		coupon.findViewById(R.id.applyCouponOKButton).performClick();
		// The 1.00 coupon lowers the summary: 7.70 - 1.00 = 6.70.
		assertEquals("TAB SUMMARY :1 Item(s), $6.70", summary.getText().toString());

		press(pay, R.id.tabPaymentFastCashButton);
		assertTrue(AppFlow.enter("1234"));
		AppFlow.waitFor(() -> AppFlow.shown(PaymentCompleteDialog.class) != null);
		// Cancelling the completion dialog finishes the pay screen.
		AppFlow.shown(PaymentCompleteDialog.class).cancel();
		AppFlow.idle();
		assertTrue(pay.isFinishing());
		// The paid result finishes the tab screen, and the paid tab no longer appears in the list.
		shadowOf(home).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
		assertTrue(home.isFinishing());
		assertEquals(List.of("Bar One"), shown(tabs(1)));
	}

	@Test
	public void job20CloudPayOpensAfterIsLockedAndThePaidTabLeavesTheList() throws Exception {
		open(AppFlow.CLOUD_BAR);
		createTab("Table 1", 0, 2);
		createTab("Table 2", 1);
		TabHomeActivity home = tabs(2);
		tap(home, "Table 1");
		press(home, R.id.BestRingTabPaymentButton);
		// Payment must get the server's reply before the pay screen is started, so this waits for
		// the start request.
		AppFlow.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		TabPaymentActivity pay = start(home, TabPaymentActivity.class);
		// the tab's content comes from the server
		assertEquals("TAB SUMMARY :2 Item(s), $28.60",
				((TextView) pay.findViewById(R.id.tabPaymentCartSummaryText)).getText().toString());

		press(pay, R.id.tabPaymentFastCashButton);
		assertTrue(AppFlow.enter("1234"));
		AppFlow.waitFor(() -> AppFlow.shown(PaymentCompleteDialog.class) != null);
		AppFlow.shown(PaymentCompleteDialog.class).cancel();
		AppFlow.idle();
		shadowOf(home).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
		assertTrue(home.isFinishing());
		// The sale is only queued at this point.
		assertEquals("# Batched Trans: 1", batched());
		// The queued sale reaches the server, which closes the tab its clerk asked to pay.
		Robolectric.buildService(TransactionUploadService.class).create().startCommand(0, 1);
		AppFlow.waitFor(() -> server.getTransactions().size() == 1);
		String paid = server.getTransactions().get(0);
		assertTrue(paid, paid.contains("<Total>28.6</Total>"));
		// Splitting on the tag gives one more piece than there are elements: three pieces, so two
		// ProductItem entries for places 0 and 2.
		assertEquals(2, paid.split("<ProductItem>").length - 1);
		// Only the paid tab left the list.
		assertEquals("the other tab stays", List.of("Table 2"), shown(tabs(1)));
	}
}
