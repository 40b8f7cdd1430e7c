package com.garbevia.bestring;

import static com.garbevia.bestring.AppFlow.enter;
import static com.garbevia.bestring.AppFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolor.tools.activities.TestActivity;
import com.garbevia.bestring.activities.LastTransactionActivity;
import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.RFIDLookupActivity;
import com.garbevia.bestring.activities.SettingsActivity;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.stubs.server.BestRingServer;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.ApplyCouponDialog;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.CashPaymentChangeCalculatorDialog;
import com.garbevia.bestring.userinterface.ManualCardEntryDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

///Jobs 28-33 and 38: receipts and the cash drawer on the StarIO stand-in's virtual printer, printer
///setup, wristband lookup, the last transaction (view, void, e-mail) and the device library's reader
///test screen, each driven from the login screen through the app's own activities.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = UsbReaders.BulkIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintAndSettingsTest {

	private static final String CHEN = "%B5425233430109101^CHEN/SAM^2906101?;5425233430109101=2906101?";
	private static final String RIVERA = "%B4716550212345673^RIVERA/ALEX^2912101?;4716550212345673=2912101?";

	private File printer;
	private BestRingServer server;

	@Before
	public void virtualPrinter() throws Exception {
		printer = File.createTempFile("printer", ".bin");
		System.setProperty("stario.printer.output", printer.getPath());
		System.clearProperty("stario.printer.offline");
	}

	@After
	public void stop() throws Exception {
		UsbReaders.stopReaders();
		ShadowPausedAsyncTask.reset();
		System.clearProperty("stario.printer.offline");
		if (server != null) {
			server.stop();
		}
		printer.delete();
	}

	// ---- helpers

	///What the printer's port kept, one char per byte.
	private String printed() throws Exception {
		return new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1);
	}

	///The printed merchant copy with the drawer kick (BEL) that follows it, and the customer copy.
	private String[] copies() throws Exception {
		String receipt = printed();
		int kick = receipt.indexOf("\r\n\u001bd\u0002\u0007") + 6;
		return new String[] {receipt.substring(0, kick), receipt.substring(kick)};
	}

	private static int count(String in, String part) {
		int n = 0;
		for (int i = in.indexOf(part); i >= 0; i = in.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
	private static AlertDialog alert(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static String message(AlertDialog d) {
		return String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
	private static void tap(AdapterView<?> list, int position) {
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 2000);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static void tapProduct(ProductMenuActivity menu, String description) {
		GridView grid = menu.findViewById(R.id.product_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (description.equals(((ProductItem) grid.getAdapter().getItem(i)).getDescription())) {
				tap(grid, i);
				return;
			}
		}
		throw new AssertionError(description + " not on the page");
	}

	private static SettingsActivity settings(ProductMenuActivity menu) {
		menu.findViewById(R.id.settingsButton).performClick();
		return AppFlow.next(menu, SettingsActivity.class);
	}

	///Settings, Printer Setup, Search: the printers found, in their selection dialog.
	private static PrinterSetupActivity searchPrinters(ProductMenuActivity menu) throws Exception {
		SettingsActivity settings = settings(menu);
		settings.findViewById(R.id.printerSetupButton).performClick();
		PrinterSetupActivity setup = AppFlow.next(settings, PrinterSetupActivity.class);
		setup.findViewById(R.id.searchPrintersButton).performClick();
		AppFlow.waitFor(() -> shown(PrinterSelectionDialog.class) != null);
		return setup;
	}

	private static void choosePrinter(ProductMenuActivity menu) throws Exception {
		searchPrinters(menu);
		tap(shown(PrinterSelectionDialog.class).findViewById(R.id.AvailablePrinterList), 0);
	}

	///The copy's first raster image is the receipt logo: 96 dot rows of 48 bytes (384 dots), not blank.
	private static void assertLogo(String copy) {
		int from = copy.indexOf("\u001b*rmr0\u0000") + 7;
		String rows = copy.substring(from, copy.indexOf("\u001b\u000c\u0004\u001b*rB", from));
		assertEquals(96 * 51, rows.length());
		assertTrue(rows.replaceAll("b0\u0000\u0000{48}", "").length() > 0);
	}

	///The cart paid on the Pay screen (the controller, to drive its life cycle).
	private static ActivityController<PaymentActivity> pay(ProductMenuActivity menu, String... products) {
		for (String p : products) {
			tapProduct(menu, p);
		}
		menu.findViewById(R.id.payButton).performClick();
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	///Cash with the change calculator: the admin code, then a $20 note.
	private static void cash(PaymentActivity pay) {
		pay.findViewById(R.id.tabPaymentCashButton).performClick();
		assertTrue(enter("1234"));
		CashPaymentChangeCalculatorDialog calc = shown(CashPaymentChangeCalculatorDialog.class);
		calc.findViewById(R.id.incButton$20).performClick();
		calc.findViewById(R.id.saleCompletionButton).performClick();
	}

	///A manually entered card, a $1 tip and a signature.
	private static void payByCard(PaymentActivity pay) {
		pay.findViewById(R.id.tabPaymentManEntry).performClick();
		Dialog card = shown(ManualCardEntryDialog.class);
		((EditText) card.findViewById(R.id.mceLastName)).setText("RIVERA");
		((EditText) card.findViewById(R.id.mceCardNumber)).setText("4716550212345673");
		((EditText) card.findViewById(R.id.mceExpiryMonth)).setText("12");
		((EditText) card.findViewById(R.id.mceExpiryYear)).setText("29");
		card.findViewById(R.id.mceCompletionButton).performClick();
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		TipDetailDialog tip = shown(TipDetailDialog.class);
		tip.findViewById(R.id.d1TipBtn).performClick();
		tip.findViewById(R.id.tipOKBtn).performClick();
		ShadowLooper.idleMainLooper();
		CaptureSignatureDialog signature = shown(CaptureSignatureDialog.class);
		View pad = ((ViewGroup) signature.findViewById(R.id.captureSignaturePad)).getChildAt(0);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 20, 0));
		signature.findViewById(R.id.captureSignatureOKButton).performClick();
	}

	///An NFC tag with this UID, as the phone's reader delivers it.
	private static Intent nfc(String uid) {
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
				Tag.createMockTag(GeneralUtilities.stringToByteArray(uid), new int[0], new Bundle[0], 0));
	}

	///The wristband feed of the event, as RFIDTagListService (started by the VIP menu) fetches it.
	private static void syncWristbands() throws Exception {
		Robolectric.buildService(RFIDTagListService.class).create();
		AppFlow.waitFor(() -> AppFlow.app().getFileStreamPath("rfid_VIP_Fest.properties").exists());
	}

	private void waitForPrint() throws Exception {
		AppFlow.waitFor(() -> printer.length() > 0 && shown(ProgressIndicatorDialog.class) == null);
	}

	private static LastTransactionActivity lastTransaction(ProductMenuActivity menu) {
		SettingsActivity settings = settings(menu);
		settings.findViewById(R.id.lastTransactionButton).performClick();
		return AppFlow.next(settings, LastTransactionActivity.class);
	}

	private static TransactionManager transactions(LastTransactionActivity last) throws Exception {
		Field f = LastTransactionActivity.class.getDeclaredField("mTransactionManager");
		f.setAccessible(true);
		return (TransactionManager) f.get(last);
	}

	// ---- job 29

	@Test
	public void printerSetupFindsTheVirtualPrinterAndSavesTheChoice() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		PrinterSetupActivity setup = searchPrinters(menu);
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.printerInfoRL).getVisibility());
		ListView list = shown(PrinterSelectionDialog.class).findViewById(R.id.AvailablePrinterList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("0.1", text(row, R.id.printerName));
		assertEquals("TCP:127.0.0.1", text(row, R.id.printerAddress));
		assertEquals("Printer:Online; Cash Drawer: Closed", text(row, R.id.printerStatus));

		tap(list, 0);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.printerInfoRL).getVisibility());
		assertEquals("0.1", text(setup.getWindow().getDecorView(), R.id.printerNameValue));
		assertEquals("TCP:127.0.0.1", text(setup.getWindow().getDecorView(), R.id.printerIPAddressValue));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(setup.getFileStreamPath("starprinter.properties"))) {
			saved.load(in);
		}
		assertEquals("TCP:127.0.0.1", saved.getProperty("ipaddress"));
		assertEquals("00:11:62:00:00:01", saved.getProperty("macaddress"));
		assertEquals("TSP143 (STR_T-001)", saved.getProperty("model"));
		// the setup screen shows the saved printer when opened again
		setup.findViewById(R.id.settingsButton).performClick();
		assertTrue(setup.isFinishing());
		SettingsActivity settings = settings(menu);
		// (this bar has no RFID: no wristband lookup)
		assertEquals(View.GONE, settings.findViewById(R.id.rfidLookupButton).getVisibility());
		settings.findViewById(R.id.printerSetupButton).performClick();
		PrinterSetupActivity again = AppFlow.next(settings, PrinterSetupActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.printerInfoRL).getVisibility());
		assertEquals("TCP:127.0.0.1", text(again.getWindow().getDecorView(), R.id.printerIPAddressValue));
	}

	// ---- job 28

	@Test
	public void aCashPaymentPrintsBothCopiesWithLogoAndKicksTheDrawer() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		choosePrinter(menu);
		ActivityController<PaymentActivity> pay = pay(menu, "Lager", "Stout");
		List<Runnable> printing = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(printing::add);
		cash(pay.get());
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null && printing.size() == 1);
		// the clerk closes the payment screen before the printer has answered
		shown(PaymentCompleteDialog.class).dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(pay.get().isFinishing());
		pay.pause().stop().destroy();
		printing.get(0).run();
		AppFlow.idle();

		String[] copies = copies();
		for (String copy : copies) {
			for (String line : new String[] {"Main Bar\r\n", "1 Festival Road\r\n", "Springfield\r\n",
					"555-0100\r\n", "Clerk ID: A0101\r\n", "Lager\tREGULAR PRICE\t     $6.00\r\n",
					"Stout\tREGULAR PRICE\t     $7.50\r\n", "Subtotal\t\t    $13.50\r\n", "Tax\t\t     $1.35\r\n",
					"Total \t\t    $14.85\r\n", "Items Sold: 2", "Account: CASH\r\nChange Due:  $5.15\r\n",
					" ORDER ID:A0101-", "Thank you!\r\n"}) {
				assertEquals(line, 1, count(copy, line));
			}
			assertTrue(copy.matches("(?s).*\\d\\d/\\d\\d/\\d{4}  \\d\\d:\\d\\d:\\d\\d\r\n.*"));
			assertEquals(1, count(copy, "\u001b*rA"));
			assertTrue(copy.startsWith("\u001b*rA"));
			assertLogo(copy);
		}
		assertTrue(copies[0].endsWith("*** MERCHANT COPY *** \r\n\u001bd\u0002\u0007"));
		assertTrue(copies[1].endsWith("*** CUSTOMER COPY *** \r\n\u001bd\u0002"));
	}

	@Test
	public void aCardPaymentPrintsTipsTheCardAndTheSignatureOnTheMerchantCopy() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		choosePrinter(menu);
		payByCard(pay(menu, "Lager").get());
		waitForPrint();
		String[] copies = copies();
		for (String copy : copies) {
			for (String line : new String[] {"Lager\tREGULAR PRICE\t     $6.00\r\n", "Tax\t\t     $0.60\r\nTips\t\t     $1.00\r\n",
					"Total \t\t     $7.60\r\n", "CREDIT\r\nvisa    ", "5673\n NAME:  RIVERA", " ORDER ID:A0101-"}) {
				assertEquals(line, 1, count(copy, line));
			}
			assertLogo(copy);
		}
		// the signature is a second raster image, on the merchant copy only
		assertEquals(2, count(copies[0], "\u001b*rA"));
		assertEquals(1, count(copies[1], "\u001b*rA"));
		assertEquals(0, count(printed(), "Signature: ____"));
		assertTrue(copies[1].endsWith("*** CUSTOMER COPY *** \r\n\u001bd\u0002"));
	}

	@Test
	public void aSignatureWhosePrintFailedIsNotPrintedForTheNextCard() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		choosePrinter(menu);
		System.setProperty("stario.printer.offline", "true");
		payByCard(pay(menu, "Lager").get());
		AppFlow.waitFor(() -> alert("PRINT FAILED") != null);
		alert("PRINT FAILED").dismiss();
		shown(PaymentCompleteDialog.class).dismiss();
		System.clearProperty("stario.printer.offline");
		// the card swiped, which this bar takes unsigned: the merchant copy has the logo and a blank line
		PaymentActivity swiped = pay(menu, "Lager").get();
		AppFlow.keyboardSwipe(swiped.findViewById(R.id.tabPaymentCreditNumber),
				RIVERA);
		swiped.findViewById(R.id.tabPaymentCreditButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		waitForPrint();
		assertEquals(1, count(copies()[0], "\u001b*rA"));
		assertEquals(1, count(printed(), "Signature: ____"));
	}

	@Test
	public void aWristbandPaymentPrintsItsReceipt() throws Exception {
		server = BestRingServer.start(AppFlow.app());
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		syncWristbands();
		choosePrinter(menu);
		ActivityController<PaymentActivity> pay = pay(menu, "Margarita");
		pay.newIntent(nfc("04A1B2C3D4"));
		pay.get().findViewById(R.id.tabPaymentPayWithRFIDButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		VerifyRFIDDialog pin = shown(VerifyRFIDDialog.class);
		((EditText) pin.findViewById(R.id.verifyRFIDPinEntry)).setText("1234");
		pin.findViewById(R.id.verifyRFIDOKButton).performClick();
		waitForPrint();
		String[] copies = copies();
		for (String copy : copies) {
			for (String line : new String[] {"VIP Lounge\r\n", "Margarita\tREGULAR PRICE\t    $12.00\r\n",
					"Tax\t\t     $1.20\r\nTips\t\t     $0.00\r\n", "Total \t\t    $13.20\r\n", "RFID\r\nUID: 04A1B2C3D4\r\n",
					" ORDER ID:A0101-", "Enjoy the show!\r\n"}) {
				assertEquals(line, 1, count(copy, line));
			}
			assertLogo(copy);
		}
		assertTrue(copies[1].endsWith("*** CUSTOMER COPY *** \r\n\u001bd\u0002"));
		assertTrue(server.getTransactions().get(0).contains("<TransactionType>RFID</TransactionType>"));
		// the last transaction shows the wristband
		View last = lastTransaction(menu).getWindow().getDecorView();
		assertEquals("RFID", text(last, R.id.paymentTypeLT));
		assertEquals("UID: 04A1B2C3D4", text(last, R.id.rfidTagText));
		assertEquals(View.GONE, last.findViewById(R.id.labelsCreditCardLT).getVisibility());
	}

	@Test
	public void withNoPrinterOrThePrinterOfflineTheFailureShowsItsReason() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// no printer: cash takes no receipt, and the drawer (opened for cash here) cannot open
		cash(pay(menu, "Lager").get());
		AppFlow.waitFor(() -> alert("CANNOT OPEN CASH DRAWER") != null);
		assertTrue(message(alert("CANNOT OPEN CASH DRAWER")).contains("NO PRINTER SELECTED"));
		shown(PaymentCompleteDialog.class).dismiss();
		assertEquals(View.GONE, lastTransaction(menu).findViewById(R.id.buttonPrintReceipt).getVisibility());

		// the printer chosen, then offline: after a payment and from the last-transaction screen
		choosePrinter(menu);
		System.setProperty("stario.printer.offline", "true");
		cash(pay(menu, "Lager").get());
		AppFlow.waitFor(() -> alert("PRINT FAILED") != null);
		assertTrue(message(alert("PRINT FAILED")).contains("CANNOT CONNECT TO PRINTER 0.1"));
		alert("PRINT FAILED").dismiss();
		LastTransactionActivity last = lastTransaction(menu);
		last.findViewById(R.id.buttonPrintReceipt).performClick();
		AppFlow.waitFor(() -> alert("PRINT FAILED") != null);
		assertTrue(message(alert("PRINT FAILED")).startsWith("CANNOT CONNECT TO PRINTER 0.1"));
		assertFalse(last.isFinishing());
		assertEquals(0, printer.length());
		// back online, the last-transaction screen prints and closes
		alert("PRINT FAILED").dismiss();
		System.clearProperty("stario.printer.offline");
		last.findViewById(R.id.buttonPrintReceipt).performClick();
		AppFlow.waitFor(last::isFinishing);
		assertEquals(2, count(printed(), "Account: CASH"));
	}

	// ---- job 30

	@Test
	public void wristbandLookupShowsTheBandOrTagNotFound() throws Exception {
		server = BestRingServer.start(AppFlow.app());
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		UsbReaders.attach(0x072F, 0x2200, 0x0B);
		SettingsActivity settings = settings(menu);
		View lookupButton = settings.findViewById(R.id.rfidLookupButton);
		assertEquals(View.VISIBLE, lookupButton.getVisibility());
		lookupButton.performClick();
		assertFalse(enter("1234"));
		assertTrue(enter("9999"));
		ActivityController<RFIDLookupActivity> lookup = Robolectric.buildActivity(RFIDLookupActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		View screen = lookup.get().getWindow().getDecorView();
		// before the first wristband sync every band is unknown
		lookup.newIntent(nfc("04A1B2C3D4"));
		assertEquals("TAG NOT FOUND UID: 04A1B2C3D4", text(screen, R.id.scanTagTV));

		syncWristbands();
		lookup.newIntent(nfc("04A1B2C3D4"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rfidInfoGL).getVisibility());
		assertEquals("04A1B2C3D4", text(screen, R.id.tagIDValue));
		assertEquals("XX34", text(screen, R.id.pinValue));
		assertEquals("REGISTERED", text(screen, R.id.regStatusValue));
		assertEquals("jamie.lee@example.com", text(screen, R.id.rfidEmailAddressValue));
		assertEquals("EVERY TRANSACTION", text(screen, R.id.rfidEmailFreqValue));
		// the ACS reader: a band without e-mails, then an unknown one
		UsbReaders.presentCard(new byte[] {0x04, (byte) 0xE5, (byte) 0xF6, 0x07, 0x18});
		AppFlow.waitFor(() -> text(screen, R.id.tagIDValue).equals("04E5F60718"));
		assertEquals("XX78", text(screen, R.id.pinValue));
		assertEquals("NONE", text(screen, R.id.rfidEmailFreqValue));
		UsbReaders.presentCard(new byte[] {0x04, 0x11, 0x22, 0x33});
		AppFlow.waitFor(() -> text(screen, R.id.scanTagTV).equals("TAG NOT FOUND UID: 04112233"));
		assertEquals(View.GONE, screen.findViewById(R.id.rfidInfoGL).getVisibility());
		lookup.pause();
	}

	// ---- job 31

	@Test
	public void lastTransactionShowsTheCardPaymentOrTheEmptyPanel() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		LastTransactionActivity last = lastTransaction(menu);
		assertEquals(View.GONE, last.findViewById(R.id.todo).getVisibility());
		assertEquals(View.VISIBLE, last.findViewById(R.id.messageNoLastTransaction).getVisibility());

		PaymentActivity pay = pay(menu, "Lager", "Stout").get();
		pay.showDialog(pay.findViewById(R.id.tabPaymentApplyCouponButton));
		ApplyCouponDialog coupon = shown(ApplyCouponDialog.class);
		((EditText) coupon.findViewById(R.id.applyCouponLabelEntry)).setText("Promo");
		((EditText) coupon.findViewById(R.id.applyCouponAmountEntry)).setText("2");
		((EditText) coupon.findViewById(R.id.applyCouponCodeEntry)).setText("1234");
		coupon.findViewById(R.id.applyCouponOKButton).performClick();
		payByCard(pay);
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null);

		last = lastTransaction(menu);
		View screen = last.getWindow().getDecorView();
		String shown = "";
		for (int id : new int[] {R.id.paymentTypeLT, R.id.lastNameValueLT, R.id.cardNumberValueLT, R.id.cardExpirationValueLT,
				R.id.cardTypeValueLT, R.id.tabStatusTextLT, R.id.orderTotalValueLT, R.id.couponValueLT, R.id.tipsValueLT,
				R.id.taxValueLT, R.id.grandTotalValueLT, R.id.emailTextLT}) {
			shown += text(screen, id) + "|";
		}
		assertEquals("CREDIT|RIVERA|5673|12 / 29|VISA|DISCOUNTED|$14.50|$2.00|$1.00|$1.35|$13.85|NONE|", shown);
		assertEquals(2, ((ListView) last.findViewById(R.id.listViewLastTransaction)).getAdapter().getCount());
		assertEquals(View.VISIBLE, last.findViewById(R.id.imageSignatureLT).getVisibility());
		assertEquals(View.VISIBLE, last.findViewById(R.id.couponValueLT).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.buttonPrintReceipt).getVisibility());
		assertEquals("(1)Lager", lastItem(last));
		// opened again, it shows the sale's own counts
		assertEquals("(1)Lager", lastItem(lastTransaction(menu)));
	}

	private static String lastItem(LastTransactionActivity last) {
		ListView items = last.findViewById(R.id.listViewLastTransaction);
		return text(items.getAdapter().getView(0, null, items), R.id.descriptionItem);
	}

	// ---- jobs 32 and 33

	@Test
	public void voidAndEmailOfTheLastTransactionAreQueuedWhenNotInRealTime() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		PaymentActivity pay = pay(menu, "Lager").get();
		pay.findViewById(R.id.tabPaymentFastCashButton).performClick();
		assertTrue(enter("1234"));
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null);

		LastTransactionActivity last = lastTransaction(menu);
		TransactionManager manager = transactions(last);
		int queued = manager.getQueueSize();
		assertEquals("CASH", text(last.getWindow().getDecorView(), R.id.paymentTypeLT));
		// e-mail: with no address the dialog asks for one
		last.findViewById(R.id.buttonSendEmail).performClick();
		assertTrue(enter("guest@example.com"));
		AppFlow.waitFor(() -> manager.getQueueSize() == queued + 1);
		assertTrue(last.isFinishing());
		assertEquals("TO_EMAIL", manager.getLastTransaction().getTransactionType());
		assertEquals("guest@example.com", manager.getLastTransaction().getReceiptAddress());
		// void: the remove code does not do, the modify code does
		last = lastTransaction(menu);
		last.findViewById(R.id.buttonVoid).performClick();
		assertFalse(enter("4321"));
		assertTrue(enter("1234"));
		AppFlow.waitFor(() -> manager.getQueueSize() == queued + 2);
		assertTrue(last.isFinishing());
		assertEquals("VOID", manager.getLastTransaction().getTransactionType());
		assertEquals("TO VOID", manager.getLastTransaction().getTransactionResult());

		// a tab that was closed out without payment cannot be voided
		for (String status : new String[] {"COMPED", "SPILLED", "VOIDED", "WALKED", "DELETED", "OPEN"}) {
			BestRingTransaction closed = manager.getLastTransaction();
			closed.setTabStatus(status);
			manager.processTransaction(menu, closed).toBlocking().first();
			assertEquals(status, status.equals("OPEN"), lastTransaction(menu).findViewById(R.id.buttonVoid).isEnabled());
		}
	}

	@Test
	public void inRealTimeTheEmailAndTheVoidGoToTheServer() throws Exception {
		server = BestRingServer.start(AppFlow.app());
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		PaymentActivity pay = pay(menu, "Margarita").get();
		pay.findViewById(R.id.tabPaymentFastCashButton).performClick();
		assertTrue(enter("1234"));
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null);

		LastTransactionActivity last = lastTransaction(menu);
		last.findViewById(R.id.buttonSendEmail).performClick();
		assertTrue(enter("guest@example.com"));
		AppFlow.waitFor(() -> server.getTransactions().size() == 1);
		assertTrue(server.getTransactions().get(0).contains("<TransactionType>TO_EMAIL</TransactionType>"));
		assertTrue(server.getTransactions().get(0).contains("guest@example.com"));
		// the address is known now: sent at once
		last = lastTransaction(menu);
		assertEquals("guest@example.com", text(last.getWindow().getDecorView(), R.id.emailTextLT));
		last.findViewById(R.id.buttonSendEmail).performClick();
		assertTrue(last.isFinishing());
		AppFlow.waitFor(() -> server.getTransactions().size() == 2);
		last = lastTransaction(menu);
		last.findViewById(R.id.buttonVoid).performClick();
		assertTrue(enter("1234"));
		AppFlow.waitFor(() -> server.getTransactions().size() == 3);
		assertTrue(server.getTransactions().get(2).contains("<TransactionType>VOID</TransactionType>"));
	}

	// ---- job 38

	@Test
	public void theReaderTestScreenAsksOnceForADeniedSwiperAndLetsGoOfAllWhenClosed() throws Exception {
		UsbDevice swiper = UsbReaders.attachSwiper();
		UsbManager usb = (UsbManager) AppFlow.app().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).revokePermission(swiper, AppFlow.app().getPackageName());
		Intent intent = new Intent().setClassName(AppFlow.app(), "com.dorrolor.tools.activities.TestActivity");
		Intent reply = new Intent("com.dorrolor.internalrfid.USB_PERMISSION");
		Robolectric.buildActivity(TestActivity.class, intent).setup();
		assertTrue("permission asked", shadowOf(AppFlow.app()).hasReceiverForIntent(reply));
		AppFlow.app().sendBroadcast(reply.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		AppFlow.idle();
		assertFalse("denied, not asked again", shadowOf(AppFlow.app()).hasReceiverForIntent(reply));

		// closed while asking, or while its swiper reads
		Robolectric.buildActivity(TestActivity.class, intent).setup().destroy();
		assertFalse(shadowOf(AppFlow.app()).hasReceiverForIntent(reply));
		UsbReaders.attachSwiper();
		ActivityController<TestActivity> reading = Robolectric.buildActivity(TestActivity.class, intent).setup();
		TextView card = reading.get().findViewById(com.dorrolor.tools.R.id.card_number);
		reading.get().findViewById(com.dorrolor.tools.R.id.start_card_reader).performClick();
		UsbReaders.swipe(RIVERA);
		AppFlow.waitFor(() -> card.getText().toString().startsWith(RIVERA));
		reading.destroy();
		Thread.sleep(3200);
		UsbReaders.swipe(CHEN);
		AppFlow.idle();
		assertTrue(card.getText().toString().startsWith(RIVERA));
	}

	@Test
	public void theReaderTestScreenShowsWhatEachStartedReaderDelivers() throws Exception {
		UsbReaders.attachSwiper();
		UsbReaders.attach(0x072F, 0x2200, 0x0B);
		Intent intent = new Intent().setClassName(AppFlow.app(), "com.dorrolor.tools.activities.TestActivity");
		Activity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
		TextView card = test.findViewById(com.dorrolor.tools.R.id.card_number);
		TextView rfid = test.findViewById(com.dorrolor.tools.R.id.rfid_tag);

		test.findViewById(com.dorrolor.tools.R.id.start_card_reader).performClick();
		UsbReaders.swipe(RIVERA);
		AppFlow.waitFor(() -> card.getText().toString().startsWith(RIVERA));
		assertEquals("the swipe's bytes alone", RIVERA, card.getText().toString());
		test.findViewById(com.dorrolor.tools.R.id.start_rfid_reader).performClick();
		UsbReaders.presentCard(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4});
		AppFlow.waitFor(() -> rfid.getText().toString().equals("04A1B2C3D4"));

		// stopped, the swiper delivers nothing (its read loop ends within its 3 s read timeout)
		test.findViewById(com.dorrolor.tools.R.id.stop_card_reader).performClick();
		test.findViewById(com.dorrolor.tools.R.id.stop_rfid_reader).performClick();
		Thread.sleep(3200);
		UsbReaders.swipe(CHEN);
		AppFlow.idle();
		assertTrue(card.getText().toString().startsWith(RIVERA));
		// started again, it reads the next swipe
		test.findViewById(com.dorrolor.tools.R.id.start_card_reader).performClick();
		UsbReaders.swipe(CHEN);
		AppFlow.waitFor(() -> card.getText().toString().startsWith("%B5425233430109101"));
		test.findViewById(com.dorrolor.tools.R.id.stop_card_reader).performClick();
	}
}
