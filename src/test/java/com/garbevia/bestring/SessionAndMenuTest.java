/*
 * Robolectric tests that start at the login screen on a landscape 1280x800 configuration and drive
 * the app's own activities through menu sync, login, the client and product menus, the cart and
 * the tab and batch counts. The private helpers at the top do the shared mechanics: they find the
 * newest showing alert by title, press its buttons and run the main looper, lay out a grid or list
 * so its children exist, and read product descriptions straight from the grid adapter. Several
 * tests share state across activities: the ShoppingCart singleton, files in the app's private
 * storage and the default Locale. The sync test starts and stops an S3 stub script around its
 * body.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.stubs.server.BestRingServer;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.GeneralUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

///Jobs 1-8 and 10: menu sync, login, client menu, product menu, cart and counts, each driven from the
///login screen through the app's own activities.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SessionAndMenuTest {

	// ---- helpers

	private static void s3(String command) throws Exception {
		// Input comes from /dev/null and output, with stderr merged in, is appended to
		// target/s3.log, so the script never waits on a pipe nobody reads.
		Process p = new ProcessBuilder("stubs/s3/s3.sh", command)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/s3.log"))).start();
		// waitFor blocks until the script exits, and a nonzero exit fails the test with the
		// command named in the message.
		assertEquals("s3.sh " + command, 0, p.waitFor());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A visible progress view is taken to mean a sync is still running, and the tests poll this
	 * with AppFlow.waitFor.
	 */
	private static boolean syncing(LoginActivity login) {
		return login.findViewById(R.id.sync_progress).getVisibility() == View.VISIBLE;
	}

	///The last shown alert with this title.
	private static AlertDialog alert(String title) {
		// The walk runs from the newest dialog back, so when an alert with the same title has been
		// shown twice, the later one is returned; dismissed ones fail the isShowing check.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		// Throwing here makes a bare call to alert a check that the alert is showing.
		throw new AssertionError("no alert \"" + title + "\" shown");
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs whatever the click posted, such as the dismiss and the
		// button's listener, before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	private static String message(AlertDialog d) {
		return String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage());
	}

	///The on-screen child of a list or grid at this position.
	private static View child(AdapterView<?> list, int position) {
		// An adapter view makes children only when laid out, so pending work is run first and then
		// an exact 1000 by 2000 measure and layout is forced.
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 2000);
		// getChildAt counts only on-screen children, so the adapter position is shifted by the
		// first visible one, e.g. position 3 with position 0 first gives child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(AdapterView<?> list, int position) {
		// The position doubles as the row id passed to the click listener.
		list.performItemClick(child(list, position), position, position);
	}

	private static List<String> productList(ProductMenuActivity menu) {
		GridView grid = menu.findViewById(R.id.product_list);
		List<String> names = new ArrayList<String>();
		// The adapter is read rather than the views, so every item on the page is listed whether
		// or not it is laid out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((ProductItem) grid.getAdapter().getItem(i)).getDescription());
		}
		return names;
	}

	private static String products(ProductMenuActivity menu) {
		// An empty page joins to "", which the tests use to check that a category or page has no
		// products.
		return String.join(",", productList(menu));
	}

	private static int productPosition(ProductMenuActivity menu, String description) {
		int position = productList(menu).indexOf(description);
		// Failing here gives the product's name instead of tapping at position -1.
		assertTrue(description + " not on the page", position >= 0);
		return position;
	}

	private static void tapProduct(ProductMenuActivity menu, String description) {
		tap(menu.findViewById(R.id.product_list), productPosition(menu, description));
	}

	private static String badge(ProductMenuActivity menu, String description) {
		View button = child(menu.findViewById(R.id.product_list), productPosition(menu, description));
		// The badge is the quantity label in the product's button; the tests read "" as none of
		// that product in the cart.
		return ((TextView) button.findViewById(R.id.quantity_label)).getText().toString();
	}

	private static String startedServices() {
		StringBuilder started = new StringBuilder();
		Intent service;
		// getNextStartedService takes each intent off the queue, so a second call reports only
		// services started since the first.
		while ((service = shadowOf(AppFlow.app()).getNextStartedService()) != null) {
			// The greedy pattern strips everything up to the last dot, and every name is followed
			// by a space, so expected strings end in a space.
			started.append(service.getComponent().getShortClassName().replaceAll(".*\\.", "")).append(' ');
		}
		return started.toString();
	}

	///A field the app injected into an activity.
	private static Object injected(Object activity, String name) throws Exception {
		// getDeclaredField looks only at the activity's own class, not at its superclasses.
		Field f = activity.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(activity);
	}

	private static String payButton(ProductMenuActivity menu) {
		// Runs of spaces are collapsed so the padding inside the button's text doesn't change the
		// expected string.
		return text(menu, R.id.payButton).replaceAll(" +", " ");
	}

	// ---- job 1

	@Test
	public void syncFetchesTheBucketSkipsUnchangedFilesAndReportsS3Down() throws Exception {
		// The stub's bucket folder holds the files the sync should copy into the app's storage.
		File bucket = new File("stubs/s3/bucket");
		s3("start");
		LoginActivity login;
		try {
			// the automatic sync of the login screen
			login = AppFlow.launch();
			// The toast and the two-digit date and time pattern below both show that the sync run
			// on launch finished.
			assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
			assertTrue(text(login, R.id.lastSyncTextView),
					text(login, R.id.lastSyncTextView).matches("Last Sync :\\d\\d/\\d\\d/\\d\\d, \\d\\d:\\d\\d:\\d\\d"));
			for (File f : bucket.listFiles()) {
				assertEquals(f.getName(), new String(Files.readAllBytes(f.toPath())),
						new String(Files.readAllBytes(login.getFileStreamPath(f.getName()).toPath())));
			}
			// a file that cannot be written fails the sync
			File folder = login.getFileStreamPath("vip_lounge.xml");
			// Putting a folder with a child where the file goes makes the write fail, and the zero
			// timestamp makes the sync treat the file as older than its copy on S3 and try to
			// fetch it.
			assertTrue(folder.delete() && new File(folder, "x").mkdirs() && folder.setLastModified(0));
			login.findViewById(R.id.syncButton).performClick();
			AppFlow.waitFor(() -> !syncing(login));
			press(alert("Sync Error"), AlertDialog.BUTTON_POSITIVE);
			// The folder is removed so the later syncs can write the file again.
			assertTrue(new File(folder, "x").delete() && folder.delete());
			// the sync button: a file newer here than on S3 is skipped, an older one is fetched again
			File bar = login.getFileStreamPath("main_bar.xml");
			Files.write(bar.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
			File list = login.getFileStreamPath("menulist_BR01.xml");
			Files.write(list.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
			// A zero timestamp makes the stale list older than its bucket copy so it is fetched;
			// main_bar.xml was just written, so it is newer and must stay "kept".
			assertTrue(list.setLastModified(0));
			login.findViewById(R.id.syncButton).performClick();
			// The progress view is visible straight after the click, so the sync runs after the
			// click has returned.
			assertTrue(syncing(login));
			AppFlow.waitFor(() -> !syncing(login));
			assertEquals("kept", new String(Files.readAllBytes(bar.toPath())));
			assertEquals(new String(Files.readAllBytes(new File(bucket, "menulist_BR01.xml").toPath())),
					new String(Files.readAllBytes(list.toPath())));
		} finally {
			// The stub is stopped in finally so a failed assertion does not leave it running.
			s3("stop");
		}
		// S3 down: the error dialog, and sync can be tapped again
		String lastSync = text(login, R.id.lastSyncTextView);
		// The last-sync text is kept from before, so this run, made with S3 stopped, must leave it
		// as it was.
		login.findViewById(R.id.syncButton).performClick();
		AppFlow.waitFor(() -> !syncing(login));
		// Only the dialog's presence is checked here; the next click shows that sync can start
		// again while it is up.
		alert("Sync Error");
		assertEquals(lastSync, text(login, R.id.lastSyncTextView));
		assertEquals(View.VISIBLE, login.findViewById(R.id.sync_label).getVisibility());
		login.findViewById(R.id.syncButton).performClick();
		assertTrue(syncing(login));
		AppFlow.waitFor(() -> !syncing(login));
		// the synced files let the clerk in
		AppFlow.login(login, AppFlow.CLIENT_CODE, AppFlow.CLERK_ID);
		// Login works on the files the earlier syncs left, though S3 is now down.
		AppFlow.next(login, ClientMenuActivity.class);
	}

	// ---- job 2

	@Test
	public void loginOpensTheClientMenuAndBackAsksToExit() throws Exception {
		AppFlow.putMenus();
		LoginActivity login = AppFlow.launch();
		EditText code = login.findViewById(R.id.loginClientCode);
		EditText clerk = login.findViewById(R.id.loginClerkID);
		View button = login.findViewById(R.id.loginButton);
		code.setText("BR01");
		clerk.setText("A010");
		// A four-character clerk ID keeps the button off, five characters turn it on, and a
		// three-character code turns it off again.
		assertFalse(button.isEnabled());
		clerk.setText("A0101");
		assertTrue(button.isEnabled());
		code.setText("BR0");
		assertFalse(button.isEnabled());
		code.setText("BR01");
		button.performClick();
		assertNotNull(AppFlow.next(login, ClientMenuActivity.class));

		// The login screen stays behind the client menu, and its back press asks first: the
		// negative button keeps it, the positive one finishes it.
		login.onBackPressed();
		press(alert("Really Exit ?"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(login.isFinishing());
		login.onBackPressed();
		press(alert("Really Exit ?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginRefusesAnUnknownCodeAndAMalformedClerkIdClearingTheirField() throws Exception {
		AppFlow.putMenus();
		LoginActivity login = AppFlow.launch();
		EditText code = login.findViewById(R.id.loginClientCode);
		EditText clerk = login.findViewById(R.id.loginClerkID);

		// the code is checked first: only its field is cleared
		AppFlow.login(login, "ZZ99", "X0012");
		// Both fields are wrong, yet only the code's error shows, which is how the test tells that
		// the code is checked first.
		assertEquals("Invalid client code", message(alert("Login Error")));
		assertEquals("", code.getText().toString());
		assertEquals("X0012", clerk.getText().toString());
		// Emptying the code field turns the login button off again.
		assertFalse(login.findViewById(R.id.loginButton).isEnabled());
		alert("Login Error").dismiss();

		// clerk ID: 5 characters, characters 1-2 and 3-4 each 01..99, character 0 free
		String[] refused = {"X0012", "X1200", "X12AB", "X-1-1"};
		for (String id : refused) {
			AppFlow.login(login, "BR01", id);
			assertEquals(id, "Invalid clerk ID", message(alert("Login Error")));
			assertEquals(id, "", clerk.getText().toString());
			assertEquals(id, "BR01", code.getText().toString());
			alert("Login Error").dismiss();
		}
		// No refused attempt started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
		// These cover the highest pair values, a digit as the free first character, and 01 paired
		// with 99.
		String[] accepted = {"X9999", "00101", "Z0199"};
		for (String id : accepted) {
			AppFlow.login(login, "BR01", id);
			// Each accepted login takes its own intent off the queue, so each is checked on its
			// own.
			assertNotNull(id, shadowOf(login).getNextStartedActivity());
		}
	}

	// ---- job 3

	@Test
	public void clientMenuShowsABarPerMenuListEntryOpensOneAndLogsOut() throws Exception {
		AppFlow.putMenus();
		LoginActivity login = AppFlow.launch();
		AppFlow.login(login, "BR01", "A0101");
		ClientMenuActivity clients = AppFlow.next(login, ClientMenuActivity.class);
		// The header is the client code and the clerk ID joined by " - ".
		assertEquals("BR01 - A0101", text(clients, R.id.menuHeader));
		GridView grid = clients.findViewById(R.id.menuButtonGV);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Main Bar", ((TextView) child(grid, 0).findViewById(R.id.menuButton)).getText().toString());
		assertEquals("VIP Lounge", ((TextView) child(grid, 1).findViewById(R.id.menuButton)).getText().toString());
		// The second bar is VIP Lounge, and the product menu's header pairs that bar name with the
		// clerk ID.
		tap(grid, 1);
		ProductMenuActivity menu = AppFlow.next(clients, ProductMenuActivity.class);
		assertEquals("VIP Lounge - A0101", text(menu, R.id.clientText));
		clients.findViewById(R.id.logoutButton).performClick();
		assertTrue(clients.isFinishing());
		// back on the login screen, emptied for the next clerk
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(login);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(login);
		assertEquals("", text(login, R.id.loginClientCode));
		assertEquals("", text(login, R.id.loginClerkID));
		assertFalse(login.findViewById(R.id.loginButton).isEnabled());
	}

	// ---- job 4

	@Test
	public void productMenuLoadsTheBarStartsItsServicesAndLeavingWipesIt() throws Exception {
		// The server stub takes the app context and is stopped in finally even when an assertion
		// fails.
		BestRingServer server = BestRingServer.start(AppFlow.app());
		try {
			ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
			assertEquals("VIP Lounge - A0101", text(menu, R.id.clientText));
			assertEquals("Real Time", text(menu, R.id.realTimeIndicator));
			assertEquals(View.VISIBLE, menu.findViewById(R.id.tabHomeButton).getVisibility());
			assertEquals(3, ((ListView) menu.findViewById(R.id.category_list)).getAdapter().getCount());
			assertTrue(products(menu), products(menu).startsWith("Margarita,Mojito"));
			// the refresh services (RFID is enabled here), and the restart alarms they set
			assertEquals("RFIDTagListService DeclinedCardListService CCDataUpdateService ", startedServices());
			// Creating and destroying each service by hand makes it set its restart alarm, giving
			// the two alarms checked below.
			Robolectric.buildService(DeclinedCardListService.class).create().destroy();
			Robolectric.buildService(CCDataUpdateService.class).create().destroy();
			AlarmManager alarms = (AlarmManager) menu.getSystemService(Context.ALARM_SERVICE);
			assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

			tapProduct(menu, "Margarita");
			// Back with the negative answer keeps the activity and the Margarita in the cart.
			menu.onBackPressed();
			press(alert("Really Exit ?"), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(menu.isFinishing());
			assertFalse(ShoppingCart.getInstance().isEmpty());
			// The client list button asks the same question, and the positive answer empties the
			// cart, clears the injected product data and cancels both alarms.
			menu.findViewById(R.id.clientListButton).performClick();
			press(alert("Really Exit ?"), DialogInterface.BUTTON_POSITIVE);
			assertTrue(menu.isFinishing());
			assertTrue(ShoppingCart.getInstance().isEmpty());
			assertNull(((ClientProducts) injected(menu, "mClientProducts")).getTableName());
			assertTrue(((ClientProducts) injected(menu, "mClientProducts")).getCategories().isEmpty());
			assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theMenuFileSetsTheModeLabelTabsButtonAndServicesAndIsReadAgainAfterLeaving() throws Exception {
		AppFlow.putMenus();
		LoginActivity login = AppFlow.launch();
		AppFlow.login(login, "BR01", "A0101");
		ClientMenuActivity clients = AppFlow.next(login, ClientMenuActivity.class);
		GridView bars = clients.findViewById(R.id.menuButtonGV);
		tap(bars, 0);
		ProductMenuActivity menu = AppFlow.next(clients, ProductMenuActivity.class);
		// This bar's file sets Batch mode and allows tabs, and no RFID service starts for it.
		assertEquals("Batch", text(menu, R.id.realTimeIndicator));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tabHomeButton).getVisibility());
		assertEquals("DeclinedCardListService CCDataUpdateService ", startedServices());

		File file = menu.getFileStreamPath("main_bar.xml");
		// with a category that has no pages and a page that has no items, which load as they are
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace("</CategoryPage>\n  </Category>\n</ClientProductList>", "</CategoryPage><CategoryPage><PageName>Later</PageName>"
						+ "</CategoryPage>\n  </Category>\n<Category><CategoryName>Specials</CategoryName></Category></ClientProductList>");
		// Each case swaps the RealTime and AllowTabs elements: an unknown value reads as Auto and
		// "TRUE" as Real Time, while a missing element reads as Batch; "True" shows the tabs
		// button, while "no" or no element hides it.
		String[][] cases = {{"<RealTime>sometimes</RealTime>", "<AllowTabs>no</AllowTabs>", "Auto"},
				{"<RealTime>TRUE</RealTime>", "<AllowTabs>True</AllowTabs>", "Real Time"},
				{"", "", "Batch"}};
		for (String[] c : cases) {
			Files.write(file.toPath(), xml.replace("<RealTime>no</RealTime>", c[0])
					.replace("<AllowTabs>yes</AllowTabs>", c[1]).getBytes(StandardCharsets.UTF_8));
			// Leaving and tapping the bar again makes the app read the rewritten file.
			menu.findViewById(R.id.clientListButton).performClick();
			press(alert("Really Exit ?"), DialogInterface.BUTTON_POSITIVE);
			tap(bars, 0);
			menu = AppFlow.next(clients, ProductMenuActivity.class);
			assertEquals(c[0], c[2], text(menu, R.id.realTimeIndicator));
			ListView categories = menu.findViewById(R.id.category_list);
			// Five categories means the four in the file plus the added Specials, which is index 4
			// and has no pages.
			assertEquals(5, categories.getAdapter().getCount());
			// and show no products
			tap(categories, 4);
			assertEquals("", products(menu));
			// Index 3 is the category that got the empty "Later" page, reached with its next
			// arrow.
			tap(categories, 3);
			child(categories, 3).findViewById(R.id.category_page_next).performClick();
			assertEquals("", products(menu));
			assertEquals(c[1], c[1].contains("True") ? View.VISIBLE : View.GONE,
					menu.findViewById(R.id.tabHomeButton).getVisibility());
		}
	}

	@Test
	public void aBrokenProductFileReturnsToTheClientMenuWithItsAlert() throws Exception {
		AppFlow.putMenus();
		LoginActivity login = AppFlow.launch();
		AppFlow.login(login, "BR01", "A0101");
		ClientMenuActivity clients = AppFlow.next(login, ClientMenuActivity.class);
		File file = clients.getFileStreamPath("main_bar.xml");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Each case breaks the file in one way: one SKU removed, the Event element removed, or the
		// file deleted; the second column is the alert message expected for it.
		String[][] cases = {{"<ItemSKU>100000002</ItemSKU>", "Product XML File has missing SKUs"},
				{"<Event>Summer Fest</Event>", "Check Product File, something is missing or duplicated."},
				{null, "Product FILE NOT FOUND."}};
		for (String[] c : cases) {
			if (c[0] == null) {
				assertTrue(file.delete());
			} else {
				Files.write(file.toPath(), xml.replace(c[0], "").getBytes(StandardCharsets.UTF_8));
			}
			tap(clients.findViewById(R.id.menuButtonGV), 0);
			// The tap only queues an intent, so the activity is built by hand from it.
			Intent open = shadowOf(clients).getNextStartedActivity();
			// the activity finishes in onCreate, so it goes no further
			ProductMenuActivity menu = Robolectric.buildActivity(ProductMenuActivity.class, open).create().get();
			assertTrue(menu.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
			// The cancelled result is passed back to the client menu, and the client menu then
			// shows the alert.
			shadowOf(clients).receiveResult(open, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
			assertEquals(c[1], message(alert("Error Launching Product Menu")));
			// Dismissing keeps this alert from matching in the next case.
			alert("Error Launching Product Menu").dismiss();
		}
	}

	// ---- job 5

	@Test
	public void aCategoryShowsItsFirstPageAndTheArrowsTurnItsPages() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		ListView categories = menu.findViewById(R.id.category_list);
		// The first category's first page is shown when the menu opens.
		assertEquals("Lager,IPA,Stout", products(menu));
		tap(categories, 1);
		assertEquals("House Red,House White", products(menu));
		// Going back to a category shows its first page again.
		tap(categories, 0);
		assertEquals("Lager,IPA,Stout", products(menu));
		child(categories, 0).findViewById(R.id.category_page_next).performClick();
		assertEquals("Pilsner Bottle,Cider", products(menu));
		assertEquals("Bottles", ((TextView) child(categories, 0).findViewById(R.id.category_subtitle)).getText().toString());
		// Next on the last page stays there, and back on the first page stays too.
		child(categories, 0).findViewById(R.id.category_page_next).performClick();
		assertEquals("Pilsner Bottle,Cider", products(menu));
		child(categories, 0).findViewById(R.id.category_page_back).performClick();
		assertEquals("Lager,IPA,Stout", products(menu));
		assertEquals("Draft", ((TextView) child(categories, 0).findViewById(R.id.category_subtitle)).getText().toString());
		child(categories, 0).findViewById(R.id.category_page_back).performClick();
		assertEquals("Lager,IPA,Stout", products(menu));
		// one-page categories have no arrows
		assertEquals(View.GONE, child(categories, 1).findViewById(R.id.category_page_next).getVisibility());
	}

	// ---- job 6

	@Test
	public void addingProductsCountsTheirBadgesAndTotalsThePayButtonWithTax() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// The pay button is off while the cart is empty.
		assertFalse(menu.findViewById(R.id.payButton).isEnabled());
		tapProduct(menu, "Lager");
		tapProduct(menu, "Lager");
		assertEquals("2", badge(menu, "Lager"));
		assertEquals("", badge(menu, "IPA"));
		assertTrue(menu.findViewById(R.id.payButton).isEnabled());
		// Two Lagers give $13.20, which the comma-locale test splits into 12.00 and 1.20 of tax,
		// so each Lager is 6.00 with 0.60 tax.
		assertEquals("2 Items Pay Here $13.20", payButton(menu));
		// the sale price is charged (House White 8.00 on sale at 7.00), each item with its own tax
		// rate (Cola has none)
		ListView categories = menu.findViewById(R.id.category_list);
		tap(categories, 1);
		tapProduct(menu, "House White");
		tap(categories, 2);
		tapProduct(menu, "Cola");
		// The added 10.70 covers the House White at its 7.00 sale price with its own tax, plus the
		// untaxed Cola.
		assertEquals("4 Items Pay Here $23.90", payButton(menu));
		// a page shown again takes its badges from the cart
		tap(categories, 0);
		// Going back to the first category rebuilds the page, and its badges are read from the
		// cart.
		assertEquals("2", badge(menu, "Lager"));
	}

	@Test
	public void theCartsTotalsReadOnADeviceWhoseDecimalSeparatorIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// On the German locale the decimal separator is a comma.
		Locale.setDefault(Locale.GERMANY);
		// the cart is made anew, as on such a device
		ReflectionHelpers.setStaticField(ShoppingCart.class, "shoppingCartInstance", null);
		try {
			ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
			tapProduct(menu, "Lager");
			tapProduct(menu, "Lager");
			assertEquals(12.00, ShoppingCart.getInstance().getSubTotal(), 0.001);
			assertEquals(1.20, ShoppingCart.getInstance().getTotalTax(), 0.001);
			assertEquals(13.20, ShoppingCart.getInstance().getTotal(), 0.001);
		} finally {
			Locale.setDefault(locale);
			// The locale is restored and the cart cleared again, so later tests get a new cart
			// made under their own locale.
			ReflectionHelpers.setStaticField(ShoppingCart.class, "shoppingCartInstance", null);
		}
	}

	// ---- job 7

	@Test
	public void anOpenPriceItemIsAddedAtTheEnteredNameAndPrice() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// The fourth category holds only the open-price item.
		tap(menu.findViewById(R.id.category_list), 3);
		assertEquals("Open Item", products(menu));
		tapProduct(menu, "Open Item");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and adds nothing.
		dialog.findViewById(R.id.singleFieldCancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(ShoppingCart.getInstance().isEmpty());
		tapProduct(menu, "Open Item");
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText name = dialog.findViewById(R.id.customProductDescriptValue);
		EditText price = dialog.findViewById(R.id.customProductPriceValue);
		View ok = dialog.findViewById(R.id.singleFieldOKButton);
		// OK is enabled only once the name and the price are both filled in.
		assertFalse(ok.isEnabled());
		name.setText("Souvenir Cup");
		assertFalse(ok.isEnabled());
		price.setText("4.50");
		assertTrue(ok.isEnabled());
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Souvenir Cup");
		// A lone "." fills the field and so enables OK, but it is not a number, so the click
		// leaves the dialog open and the cart empty.
		price.setText(".");
		ok.performClick();
		assertTrue("a price that is no number keeps the dialog open", dialog.isShowing());
		assertTrue(ShoppingCart.getInstance().isEmpty());
		price.setText("4.50");
		ok.performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Souvenir Cup", ShoppingCart.getInstance().getItems().get(0).getDescription());
		assertEquals(4.50, ShoppingCart.getInstance().getItems().get(0).getSalePrice(), 0.001);
		// 4.50 plus 0.45 of tax gives $4.95 for one item.
		assertEquals("1 Items Pay Here $4.95", payButton(menu));
	}

	// ---- job 8

	@Test
	public void aBadgeTapRemovesOneAndClearEmptiesTheCart() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		tapProduct(menu, "Lager");
		tapProduct(menu, "Lager");
		tapProduct(menu, "Stout");
		// Tapping the badge's quantity button removes one Lager, not both.
		child(menu.findViewById(R.id.product_list), productPosition(menu, "Lager"))
				.findViewById(R.id.quantity_button).performClick();
		assertEquals("1", badge(menu, "Lager"));
		// One Lager at 6.60 with tax leaves 8.25 for the Stout, making the $14.85.
		assertEquals("2 Items Pay Here $14.85", payButton(menu));
		menu.findViewById(R.id.clearButton).performClick();
		assertTrue(ShoppingCart.getInstance().isEmpty());
		assertEquals("", badge(menu, "Lager"));
		assertEquals("", badge(menu, "Stout"));
		// After a clear the total reads $0.00 and the pay button is off again.
		assertEquals("0 Items Pay Here $0.00", payButton(menu));
		assertFalse(menu.findViewById(R.id.payButton).isEnabled());
	}

	// ---- job 10

	@Test
	public void theCountsShowTheBarsOpenTabsAndFollowTheQueue() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// The labels are compared exactly, including their spacing, e.g. no space after the colon
		// in the tab count.
		assertEquals("# TABS :0", text(menu, R.id.tabHomeButton));
		assertEquals("# Batched Trans: 0", text(menu, R.id.batchedTextView));

		// a clerk opens a named tab with the cart
		tapProduct(menu, "Lager");
		// The cart holds one Lager when the tab home opens, so the new tab is created with it.
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity tabs = AppFlow.next(menu, TabHomeActivity.class);
		tabs.findViewById(R.id.BestRingTabCreateButton).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.singleFieldEntry)).setText("Alice");
		// Confirming the name finishes the tab home.
		name.findViewById(R.id.singleFieldOKButton).performClick();
		assertTrue(tabs.isFinishing());
		// Pausing and resuming the product menu is what makes it read the new tab count.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(menu);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
		assertEquals("# TABS :1", text(menu, R.id.tabHomeButton));

		// a cash transaction is always queued; the queue's listener posts its new size
		BestRingTransaction cash = new BestRingTransaction();
		cash.setTransactionType(TransactionManager.TRANS_TYPE_CASH);
		cash.setRealTimeMode(GeneralUtilities.RealTimeMode.OFF);
		assertEquals(TransactionManager.TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET,
				((TransactionManager) injected(menu, "mTransactionManager")).processTransaction(menu, cash).toBlocking().first());
		// The queue's listener posts the new size, so pending work is run before the label is
		// read.
		AppFlow.idle();
		assertEquals("# Batched Trans: 1", text(menu, R.id.batchedTextView));
	}
}
