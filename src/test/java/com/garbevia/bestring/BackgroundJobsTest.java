/*
 * Runs the app's background services against a BestRingServer that is started before each test and
 * stopped after it, then checks what they leave behind: rows in the app's SQLite databases, places
 * kept in <table>.properties files, alarms set with AlarmManager, and uploads the server records.
 * Each test opens a bar through AppFlow, which leaves start requests for the services. run takes
 * the matching request and drives that service until it stops itself. fireAlarm sends the next
 * alarm's PendingIntent, so a later run sees the restart the app scheduled. Tests that stop the
 * server early set the field to null so stopServer skips it.
 */
package com.garbevia.bestring;

import static com.garbevia.bestring.AppFlow.app;
import static com.garbevia.bestring.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.daos.RfidTagManager;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.stubs.server.BestRingServer;
import com.garbevia.bestring.transaction.TransactionUploadTask;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.SerializedConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

///Jobs 34-37 and 10: the background services and the cloud tab count, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * Swipe tracks for a card on the declined-card list. Before DeclinedCardListService has run,
	 * the swipe raises no alert; after it runs, the same swipe shows CARD DECLINED.
	 */
	private static final String DECLINED_SWIPE = "%B4929000011112224^BLAKE/JORDAN^29121010000000000000?"
			+ ";4929000011112224=29121010000000000000?";

	/**
	 * Null once a test has stopped the server itself, so stopServer does not stop it a second
	 * time.
	 */
	private BestRingServer server;

	@Before
	public void startServer() throws Exception {
		server = BestRingServer.start(app());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	///Runs the service the app asked to start last of its class, until it stops itself.
	private static <T extends Service> void run(Class<T> serviceClass) throws Exception {
		// The shadow hands out started-service intents in order, each one once. Requests for other
		// service classes are dropped on the way, and the assertion fails if the list runs out
		// before one for serviceClass turns up.
		Intent intent;
		do {
			intent = shadowOf(app()).getNextStartedService();
			assertNotNull(serviceClass.getSimpleName() + " not started", intent);
		} while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
		// startCommand(0, 1) delivers the intent with start id 1. waitFor then runs the main
		// looper until the service calls stopSelf, failing after 10 s.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		// The system then destroys the stopped service.
		controller.destroy();
	}

	private static long rows(String database, String table) {
		// Flags 0 is OPEN_READWRITE without create, so the database must already exist: call this
		// only after a service has filled it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(database).getPath(), null, 0);
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	private static void deleteRows(String database, String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(database).getPath(), null, 0);
		// A null where clause removes every row but leaves the table and the kept place untouched.
		// A later run then shows whether the service fetches from the start or only from its kept
		// place.
		db.delete(table, null, null);
		db.close();
	}

	///The value kept in the app's file <table>.properties, or null.
	private static String kept(String table, String key) throws Exception {
		File file = app().getFileStreamPath(table + ".properties");
		// Null when the service has never saved its place, as after a failed or empty first fetch.
		// Also null when the file lacks the key.
		if (!file.exists()) {
			return null;
		}
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	///Fires the next alarm set, as the system does when its time comes.
	private static void fireAlarm() throws Exception {
		// The alarm a service set for its next run. Sending its PendingIntent records a service
		// start, which run then picks up.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertNotNull("no alarm set", alarm);
		alarm.operation.send();
	}

	@Test
	public void cardHolderFeedFillsTheEventTableAndKeepsItsCounter() throws Exception {
		AppFlow.openBar(AppFlow.LOCAL_BAR);
		run(CCDataUpdateService.class);
		// The server's card-holder feed for this event yields two rows.
		assertEquals(2, rows("brccdata", "cc_Summer_Fest"));
		// Rows are keyed as the payment screen looks them up: encrypted last four and last name.
		EncryptionUtilities eu = new EncryptionUtilities();
		assertEquals("alex.rivera@example.com", new CCInfoManager(app()).getCreditCardInfo(
				eu.encrypt("5673", 1) + "_" + eu.encrypt("RIVERA", 1), "cc_Summer_Fest").getDecryptedEmailAddress());
		// The saved counter is what the next run sends to the server.
		assertEquals("2", kept("cc_Summer_Fest", "lastModifiedCounter"));

		// The restart two minutes later sends counter 2 and gets NO UPDATES: rows dropped here stay dropped.
		deleteRows("brccdata", "cc_Summer_Fest");
		fireAlarm();
		// The request run picks up here is the one the alarm just sent.
		run(CCDataUpdateService.class);
		assertEquals(0, rows("brccdata", "cc_Summer_Fest"));
		assertEquals("2", kept("cc_Summer_Fest", "lastModifiedCounter"));
	}

	@Test
	public void wristbandFeedFillsTheEventTableAndKeepsItsTimestamp() throws Exception {
		// Taken before the bar opens, so any timestamp the first run saves is at least this value.
		long before = System.currentTimeMillis();
		AppFlow.openBar(AppFlow.CLOUD_BAR);
		run(RFIDTagListService.class);
		assertEquals(2, rows("brrfiddata", "rfid_VIP_Fest"));
		// Rows are keyed by tag id, and the stored XML is parsed back into an RFIDWristbandInfo.
		RFIDWristbandInfo band = RFIDWristbandInfo.parseFromXML(
				new RfidTagManager(app()).getRFIDWristbandInfo("04A1B2C3D4", "rfid_VIP_Fest"));
		assertEquals("1234", band.getPin());
		assertEquals("jamie.lee@example.com", band.getEmailAddress());
		// The second band is stored with its declined flag set to 1.
		assertEquals(1, RFIDWristbandInfo.parseFromXML(
				new RfidTagManager(app()).getRFIDWristbandInfo("04E5F60718", "rfid_VIP_Fest")).getDeclined());
		long timestamp = Long.parseLong(kept("rfid_VIP_Fest", "lastUpdatedTimestamp"));
		assertTrue(timestamp >= before);

		// As with the card feed, the restart fetches only what changed since the kept timestamp.
		// The dropped rows stay gone, and the timestamp can only stay the same or move forward.
		deleteRows("brrfiddata", "rfid_VIP_Fest");
		fireAlarm();
		run(RFIDTagListService.class);
		assertEquals(0, rows("brrfiddata", "rfid_VIP_Fest"));
		assertTrue(Long.parseLong(kept("rfid_VIP_Fest", "lastUpdatedTimestamp")) >= timestamp);
	}

	@Test
	public void feedsKeepTheirPlaceWhenTheServerIsDown() throws Exception {
		// Stopped before the bar opens, so both services meet a dead server on their first run.
		server.stop();
		server = null;
		AppFlow.openBar(AppFlow.CLOUD_BAR);
		run(RFIDTagListService.class);
		run(CCDataUpdateService.class);
		assertNull(kept("rfid_VIP_Fest", "lastUpdatedTimestamp"));
		assertNull(kept("cc_VIP_Fest", "lastModifiedCounter"));
		// Neither service saved a place, yet each still sets an alarm for its next try, two in
		// all.
		assertEquals(2, alarms().getScheduledAlarms().size());
	}

	@Test
	public void feedsStopAndKeepTheirPlaceOnAnEmptyPage() throws Exception {
		// From here the server answers every feed request with a page that holds no records.
		server.answerEmptyPages();
		AppFlow.openBar(AppFlow.CLOUD_BAR);
		run(RFIDTagListService.class);
		run(CCDataUpdateService.class);
		// An empty first page saves no place either, just as a failed fetch does.
		assertNull(kept("rfid_VIP_Fest", "lastUpdatedTimestamp"));
		assertNull(kept("cc_VIP_Fest", "lastModifiedCounter"));
	}

	@Test
	public void declinedCardListRefusesItsCardOnSwipe() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity tabs = AppFlow.next(menu, TabHomeActivity.class);
		View name = tabs.findViewById(R.id.BestRingTabNameEntry);
		// Clears the alerts raised during login and the menu, so the null check below sees only
		// what the swipe raised.
		ShadowAlertDialog.reset();
		AppFlow.keyboardSwipe(name, DECLINED_SWIPE);
		// The declined list has not been fetched yet, so the card passes with no alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		run(DeclinedCardListService.class);
		AppFlow.keyboardSwipe(name, DECLINED_SWIPE);
		assertEquals("CARD DECLINED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A failed refresh keeps the list.
		ShadowAlertDialog.reset();
		server.stop();
		server = null;
		// The alarm left by the first run starts the refresh, which fails because the server is
		// stopped.
		fireAlarm();
		run(DeclinedCardListService.class);
		AppFlow.keyboardSwipe(name, DECLINED_SWIPE);
		assertEquals("CARD DECLINED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
	@Test
	public void queuedCashIsUploadedOnConnectivity() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		payFastCash(menu);
		TextView batched = menu.findViewById(R.id.batchedTextView);
		waitFor(() -> batched.getText().toString().equals("# Batched Trans: 1"));

		// Drains the started-service list, so the checks below see only starts caused by the two
		// broadcasts.
		while (shadowOf(app()).getNextStartedService() != null) {
		}
		// A broadcast reporting no connectivity must start nothing.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppFlow.idle();
		assertNull(shadowOf(app()).getNextStartedService());
		// A plain connectivity broadcast, without EXTRA_NO_CONNECTIVITY, starts
		// TransactionUploadService.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppFlow.idle();
		run(TransactionUploadService.class);
		// Once uploaded, the sale leaves the queue and the label drops to 0. With nothing left to
		// retry, no alarm is set.
		assertEquals("# Batched Trans: 0", batched.getText().toString());
		List<String> kept = server.getTransactions();
		assertEquals(1, kept.size());
		assertTrue(kept.get(0).contains("<TransactionType>CASH</TransactionType>"));
		assertTrue("no retry alarm", alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void unreadableUploadStaysQueuedWithARetryAlarm() throws Exception {
		// An earlier run left two transactions the server cannot read at the head of the queue.
		FileObjectQueue<TransactionUploadTask> left = new FileObjectQueue<TransactionUploadTask>(
				app().getFileStreamPath("transaction_queue"), new SerializedConverter<TransactionUploadTask>());
		// Written to the app's transaction_queue file before login, so the screen counts them
		// together with the new sale: 2 + 1 = 3.
		left.add(new TransactionUploadTask(app(), "0BAD"));
		left.add(new TransactionUploadTask(app(), "0BAD"));
		// Closed so the file is complete before the app opens it.
		left.close();
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		payFastCash(menu);
		TextView batched = menu.findViewById(R.id.batchedTextView);
		waitFor(() -> batched.getText().toString().equals("# Batched Trans: 3"));

		// The unreadable ones are answered with an error marker and moved behind the cash sale, which
		// goes through; once each has failed again they wait for the retry alarm.
		run(TransactionUploadService.class);
		// Three were queued and the sale went through: two remain, and the server keeps exactly
		// one transaction.
		assertEquals("# Batched Trans: 2", batched.getText().toString());
		assertEquals(1, server.getTransactions().size());
		ShadowAlarmManager.ScheduledAlarm retry = alarms().getNextScheduledAlarm();
		// The retry is set more than four minutes ahead, that is, later than now plus 4 * 60000
		// ms.
		assertTrue(retry.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60000);
		assertEquals(TransactionUploadService.class.getName(),
				shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
	}

	///Puts one lager in the cart and pays it by fast cash, which queues the sale.
	private static void payFastCash(ProductMenuActivity menu) throws Exception {
		GridView grid = menu.findViewById(R.id.product_list);
		// Clicks the first product. performItemClick needs a row view, so the adapter builds a
		// fresh one.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		menu.findViewById(R.id.payButton).performClick();
		PaymentActivity pay = AppFlow.next(menu, PaymentActivity.class);
		pay.findViewById(R.id.tabPaymentFastCashButton).performClick();
		// 1234 is the code that fast cash accepts. With a wrong code, OK stays disabled and
		// nothing is queued.
		AppFlow.enter("1234");
	}

	@Test
	public void cloudTabCountComesFromTheServer() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		// The tab-home button also shows the tab count, as the text "# TABS :n".
		TextView count = menu.findViewById(R.id.tabHomeButton);
		// A clerk opens a named tab on the cloud, then comes back to the menu.
		count.performClick();
		TabHomeActivity tabs = AppFlow.next(menu, TabHomeActivity.class);
		tabs.findViewById(R.id.BestRingTabCreateButton).performClick();
		AppFlow.enter("BAR 7");
		// Creating the tab finishes the tab screen, and the wait also covers the upload to the
		// server.
		waitFor(tabs::isFinishing);
		assertEquals(1, server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).size());
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// The count is fetched on resume, so pausing and resuming the menu makes it ask the server
		// again.
		instrumentation.callActivityOnPause(menu);
		instrumentation.callActivityOnResume(menu);
		waitFor(() -> count.getText().toString().equals("# TABS :1"));

		server.stop();
		server = null;
		instrumentation.callActivityOnPause(menu);
		instrumentation.callActivityOnResume(menu);
		// With the server gone, the fetch ends in this toast and the label keeps its last count.
		waitFor(() -> "Problem fetching cloud tabs count".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("# TABS :1", count.getText().toString());
	}
}
