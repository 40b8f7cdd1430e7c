/*
 * Drives payments end to end through the real screens. AppFlow opens a bar and add clicks products
 * into the cart. Then either pay opens PaymentActivity for the cart, or payTab moves the cart onto
 * a new named local tab and opens TabPaymentActivity for it. Card data arrives by manual entry, by
 * bytes written to the USB swiper's shadow connection, by key events, or by NFC and USB wristband
 * reads. The tip, signature and payment-complete dialogs are worked through with shown, sign and
 * paid. Private fields, read by reflection, expose the tab, the open tabs and the
 * TransactionManager queue to the checks.
 */
package com.garbevia.bestring;

import static com.garbevia.bestring.AppFlow.alertMessage;
import static com.garbevia.bestring.AppFlow.alertTitle;
import static com.garbevia.bestring.AppFlow.enter;
import static com.garbevia.bestring.AppFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.activities.TabPaymentActivity;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.stubs.server.BestRingServer;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.userinterface.ApplyCouponDialog;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.CashPaymentChangeCalculatorDialog;
import com.garbevia.bestring.userinterface.ItemModificationDialog;
import com.garbevia.bestring.userinterface.ManualCardEntryDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

///Jobs 9 and 21-27: paying the cart and a tab, from the app's start, in the bars' real-time modes.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaders.BulkIn.class)
public class PaymentTest {

	/**
	 * Both tracks of a card that is neither declined nor refused. It shows as the masked number
	 * ending in 5673.
	 */
	private static final String RIVERA = "%B4716550212345673^RIVERA/ALEX^2912101?;4716550212345673=2912101?";

	private BestRingServer server;

	@Before
	public void startServer() throws Exception {
		server = BestRingServer.start(AppFlow.app());
	}

	@After
	public void stopServer() throws Exception {
		// Cleanup that runs even when a test fails: the readers UsbReaders started, the printer
		// output property set by savePrinter, and the server if it is still up.
		UsbReaders.stopReaders();
		System.clearProperty("stario.printer.output");
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void job9_payTheCartFromThePayButton() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// A 19.00 subtotal: two Lagers at 6.00 and an IPA at 7.00. Tax of 1.90 brings the total to
		// 20.90, the figure checked below.
		add(menu, "Lager", "Lager", "IPA");
		// the tab screen lists the cart's summaries, with a tax row, when a cloud tab is paid or added to
		ShoppingCart.getInstance().getItemSummaries();
		PaymentActivity pay = pay(menu).get();
		assertEquals(3, ((ListView) pay.findViewById(R.id.tabPaymentCartList)).getAdapter().getCount());
		assertEquals("TAB SUMMARY :3 Item(s), $20.90", text(pay, R.id.tabPaymentCartSummaryText));

		pay.findViewById(R.id.tabPaymentFastCashButton).performClick();
		enter("1234");
		assertEquals("CASH", paid(pay).getTransactionType());
		// Fast cash on the cart empties it and finishes the payment screen.
		assertTrue(ShoppingCart.getInstance().isEmpty());
		assertTrue(pay.isFinishing());
	}

	@Test
	public void job21_changeATabItem() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// Six Lagers on one tab. Each zoom click in the modification dialog moves the amount by
		// one.
		add(menu, "Lager", "Lager", "Lager", "Lager", "Lager", "Lager");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		ItemModificationDialog mod = modify(pay, "Lager");
		// Zoom in, then modify: 6 + 1 = 7 Lagers at regular price.
		zoom(mod, true);
		mod.findViewById(R.id.modButton).performClick();
		assertEquals(7, count(pay, "Lager", ProductItem.REGULARPRICE));
		mod = modify(pay, "Lager");
		// Two zoom-outs give 7 − 2 = 5 Lagers, at 6.60 each with tax, 33.00.
		zoom(mod, false);
		zoom(mod, false);
		mod.findViewById(R.id.modButton).performClick();
		AppFlow.idle();
		assertEquals(5, count(pay, "Lager", ProductItem.REGULARPRICE));
		assertEquals("TAB SUMMARY :5 Item(s), $33.00", text(pay, R.id.tabPaymentCartSummaryText));

		// Each pass moves regular Lagers into a new state under the admin code 1234. Comp has its
		// amount raised to 2 after the code is typed, so comp takes two and spill, discount and
		// void take one each, using up all five.
		for (int radio : new int[] {R.id.compRB, R.id.spillRB, R.id.discountRB, R.id.voidRB}) {
			mod = modify(pay, "Lager");
			if (radio == R.id.voidRB) {
				zoom(mod, true);
			}
			EditText code = mod.findViewById(R.id.adminCodeText);
			code.setText("1234");
			// setText sends no key event, so a key-up is dispatched as well, for any listener on
			// the field that acts on keys.
			code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
			if (radio == R.id.compRB) {
				zoom(mod, true);
				assertEquals("2", text(mod, R.id.amountTV));
			}
			mod.findViewById(radio).performClick();
			mod.findViewById(R.id.modButton).performClick();
			AppFlow.idle();
		}
		// No regular Lagers are left: two are comped, and one each is spilled, discounted and
		// voided.
		assertEquals(0, count(pay, "Lager", ProductItem.REGULARPRICE));
		assertEquals(2, count(pay, "Lager", ProductItem.COMP));
		for (ProductItemSummary row : tab(pay).getItems()) {
			if (row.getProductItem().getState() == ProductItem.COMP) {
				assertEquals("two comped units are as untaxed as one", 0, row.getTax(), 0.001);
			}
		}
		for (int state : new int[] {ProductItem.SPILL, ProductItem.EMPLOYEEDISCOUNT, ProductItem.VOID}) {
			assertEquals(1, count(pay, "Lager", state));
		}
		// Only the discounted Lager still costs anything, 5.94 against a full 6.60, while the item
		// count still counts all five units.
		assertEquals("TAB SUMMARY :5 Item(s), $5.94", text(pay, R.id.tabPaymentCartSummaryText));

		// Taking a comped Lager off leaves the total, which never counted it.
		ListView list = pay.findViewById(R.id.tabPaymentCartList);
		int row = 0;
		// Finds the first comped row by hand, because modify picks only regular-price rows.
		while (((ProductItemSummary) list.getAdapter().getItem(row)).getProductItem().getState() != ProductItem.COMP) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		mod = shown(ItemModificationDialog.class);
		// One zoom-out takes away one comped unit. Four items remain and the total stays 5.94.
		zoom(mod, false);
		mod.findViewById(R.id.modButton).performClick();
		AppFlow.idle();
		assertEquals(1, count(pay, "Lager", ProductItem.COMP));
		assertEquals("TAB SUMMARY :4 Item(s), $5.94", text(pay, R.id.tabPaymentCartSummaryText));
	}

	@Test
	public void job22_applyACoupon() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager", "Lager", "IPA");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		pay.findViewById(R.id.tabPaymentApplyCouponButton).performClick();
		// Fills in the label, an amount of 5 and the admin code. The coupon comes off the 20.90
		// total, leaving 15.90.
		coupon("HAPPY HOUR", "5", "1234").findViewById(R.id.applyCouponOKButton).performClick();
		assertEquals("COUPON DISCOUNT:", text(pay, R.id.tabPaymentDiscountAmountText));
		assertEquals("$5.00", text(pay, R.id.tabPaymentDiscountAmountValue));
		assertEquals("TAB SUMMARY :3 Item(s), $15.90", text(pay, R.id.tabPaymentCartSummaryText));
		// The button turns off once this coupon is applied.
		assertFalse(pay.findViewById(R.id.tabPaymentApplyCouponButton).isEnabled());
		// The coupon is saved on the open tab, as read back through openTabs.
		assertEquals("HAPPY HOUR", openTabs(pay).getTabs(true, pay).get(0).getCoupon().getName());
	}

	@Test
	public void itemChangesAndCouponsAreRefused() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// Three Lagers come to 19.80.
		add(menu, "Lager", "Lager", "Lager");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		pay.findViewById(R.id.tabPaymentApplyCouponButton).performClick();
		// Each of these leaves OK disabled: the wrong admin code, an amount one cent over the
		// 19.80 total, a zero amount, and an empty label. coupon fills the same showing dialog
		// each time, overwriting its fields.
		assertFalse(coupon("X", "5", "4321").findViewById(R.id.applyCouponOKButton).isEnabled());
		assertFalse(coupon("X", "19.81", "1234").findViewById(R.id.applyCouponOKButton).isEnabled());
		assertFalse(coupon("X", "0", "1234").findViewById(R.id.applyCouponOKButton).isEnabled());
		assertFalse(coupon("", "5", "1234").findViewById(R.id.applyCouponOKButton).isEnabled());
		// A 15.00 coupon is accepted.
		coupon("X", "15", "1234").findViewById(R.id.applyCouponOKButton).performClick();

		// Two Lagers would come to 13.20, under the 15.00 coupon. The test expects the removal to
		// be refused with an alert and all three Lagers kept.
		ItemModificationDialog mod = modify(pay, "Lager");
		zoom(mod, false);
		mod.findViewById(R.id.modButton).performClick();
		assertEquals("CANNOT PERFORM ACTION", alertTitle());
		assertEquals(3, count(pay, "Lager", ProductItem.REGULARPRICE));
	}

	@Test
	public void job23_cashOutWithTheChangeCalculator() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager", "Lager", "IPA");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		pay.findViewById(R.id.tabPaymentCashButton).performClick();
		// Cash needs the admin code: 0000 leaves OK disabled, while 1234 goes through and opens
		// the change calculator.
		assertFalse(enter("0000"));
		assertTrue(enter("1234"));
		CashPaymentChangeCalculatorDialog calculator = shown(CashPaymentChangeCalculatorDialog.class);
		assertEquals("$19.00", text(calculator, R.id.subTotalValue));
		assertEquals("$1.90", text(calculator, R.id.totalTaxValue));
		assertEquals("$20.90", text(calculator, R.id.grandTotalValue));
		View ok = calculator.findViewById(R.id.saleCompletionButton);
		// $20 + $5 − $5 = $20.00 received, short of 20.90, so completing the sale stays disabled.
		calculator.findViewById(R.id.incButton$20).performClick();
		calculator.findViewById(R.id.incButton$5).performClick();
		calculator.findViewById(R.id.decButton$5).performClick();
		assertEquals("$20.00", text(calculator, R.id.amtReceivedValue));
		assertFalse(ok.isEnabled());
		// One more $1 makes 21.00 received and 0.10 change, and OK enables.
		calculator.findViewById(R.id.incButton$1).performClick();
		assertEquals("$21.00", text(calculator, R.id.amtReceivedValue));
		assertEquals("$0.10", text(calculator, R.id.changeDueValue));
		assertTrue(ok.isEnabled());
		// Choosing email makes the calculator ask for the receipt address in a single-field dialog
		// before the sale completes.
		calculator.findViewById(R.id.emailRB).performClick();
		ok.performClick();
		SingleFieldEntryDialog email = shown(SingleFieldEntryDialog.class);
		type(email, R.id.singleFieldEntry, "alex@example.com");
		email.findViewById(R.id.singleFieldOKButton).performClick();

		BestRingTransaction cash = paid(pay);
		assertEquals("CASH", cash.getTransactionType());
		assertEquals("alex@example.com", cash.getReceiptAddress());
		// Bills received are recorded by denomination: one $20 and one $1.
		assertEquals(1, cash.getD$20Count());
		assertEquals(1, cash.getD$1Count());
		// The cash sale is queued for upload. The tab is dropped from the open tabs and its file
		// from the bar's folder, and the screen returns RESULT_OK.
		assertEquals(1, queueSize(pay));
		assertNull(openTabs(pay).getTab("ALEX"));
		assertFalse(new File(pay.getFileStreamPath("main_bar"), "ALEX_tab.txt").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());
	}

	@Test
	public void exactCashInCoinsEnablesOK() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// Lager and IPA: 13.00 plus 1.30 tax, 14.30.
		add(menu, "Lager", "IPA");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		pay.findViewById(R.id.tabPaymentCashButton).performClick();
		enter("1234");
		CashPaymentChangeCalculatorDialog calculator = shown(CashPaymentChangeCalculatorDialog.class);
		// $10 + 4 × $1 + 2 dimes + 2 nickels = 14.30 exactly. OK enables at zero change, not only
		// when change is due.
		for (int button : new int[] {R.id.incButton$10, R.id.incButton$1, R.id.incButton$1, R.id.incButton$1, R.id.incButton$1,
				R.id.incButtonDime, R.id.incButtonDime, R.id.incButtonNickel, R.id.incButtonNickel}) {
			calculator.findViewById(button).performClick();
		}
		assertEquals("$14.30", text(calculator, R.id.grandTotalValue));
		assertEquals("$14.30", text(calculator, R.id.amtReceivedValue));
		assertEquals("$0.00", text(calculator, R.id.changeDueValue));
		assertTrue(calculator.findViewById(R.id.saleCompletionButton).isEnabled());
	}

	@Test
	public void job24_fastCash() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		pay.findViewById(R.id.tabPaymentFastCashButton).performClick();
		enter("1234");
		// Fast cash skips the change calculator entirely.
		assertNull(shown(CashPaymentChangeCalculatorDialog.class));
		BestRingTransaction cash = paid(pay);
		assertEquals("CASH", cash.getTransactionType());
		// No bills are recorded, and the total is one Lager with tax, 6.60.
		assertEquals(0, cash.getD$1Count());
		assertEquals(6.60, cash.getTotal(), 0.001);
		assertEquals(1, queueSize(pay));
		assertNull(openTabs(pay).getTab("ALEX"));
	}

	@Test
	public void job25_attachACardBySwipe() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// Loads the card-holder data first; it supplies the email address the tip dialog shows
		// below.
		feed(CCDataUpdateService.class);
		add(menu, "Lager");
		// Attached before pay sets up the screen, as the usb helper's reflection expects.
		UsbReaders.attachSwiper();
		PaymentActivity pay = pay(menu).get();
		// The card shows up only after waitFor has run the looper.
		swipe(pay, RIVERA);
		AppFlow.waitFor(() -> pay.findViewById(R.id.tabPaymentCreditButton).getVisibility() == View.VISIBLE);
		// The card is masked to its last four digits, the holder appears as LAST, FIRST, and the
		// expiry is split into month and year fields.
		assertEquals("XXXXXXXXXXXX5673", text(pay, R.id.tabPaymentCreditNumber));
		assertEquals("RIVERA, ALEX", text(pay, R.id.tabPaymentName));
		assertEquals("12", text(pay, R.id.tabPaymentExpiryMonth));
		assertEquals("29", text(pay, R.id.tabPaymentExpiryYear));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.tabPaymentCCIcon).getVisibility());
		// With a card attached, the cash button is hidden.
		assertEquals(View.INVISIBLE, pay.findViewById(R.id.tabPaymentCashButton).getVisibility());
		// The tip dialog opens only when the credit button is pressed.
		assertNull(shown(TipDetailDialog.class));
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		TipDetailDialog tip = shown(TipDetailDialog.class);
		tip.findViewById(R.id.emailRB).performClick();
		assertEquals("alex.rivera@example.com", text(tip, R.id.ccEmailAddressValue));
	}

	@Test
	public void aKeyboardStyleSwiperAttachesTheCardToo() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager");
		PaymentActivity pay = pay(menu).get();
		// No USB reader is attached here: key events sent to the number field carry the swipe, and
		// Enter ends it.
		AppFlow.keyboardSwipe(pay.findViewById(R.id.tabPaymentCreditNumber), RIVERA);
		assertEquals("XXXXXXXXXXXX5673", text(pay, R.id.tabPaymentCreditNumber));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.tabPaymentCreditButton).getVisibility());
	}

	@Test
	public void job26_payByCardWithTipAndSignature() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager", "IPA");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		// Manual entry attaches the card, and the completion button closes the entry dialog.
		manualEntry(pay, "RIVERA", "4716550212345673", "12", "29").findViewById(R.id.mceCompletionButton).performClick();
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		TipDetailDialog tip = shown(TipDetailDialog.class);
		// 14.30 before any tip.
		assertEquals("$14.30", text(tip, R.id.tipGrandTotalValue));
		// A run of tip buttons ending at 20%. Only the result is checked: a 10.06 tip, and 14.30 +
		// 10.06 = 24.36.
		for (int button : new int[] {R.id.d10TipBtn, R.id.clearTipButton, R.id.d1TipBtn, R.id.d5TipBtn, R.id.inc$1TipButton,
				R.id.dec$1TipButton, R.id.perc20TipBtn}) {
			tip.findViewById(button).performClick();
		}
		assertEquals("$10.06", text(tip, R.id.totalTipValue));
		assertEquals("$24.36", text(tip, R.id.tipGrandTotalValue));
		// With the 20% tip on, the 15% button is disabled.
		assertFalse(tip.findViewById(R.id.perc15TipBtn).isEnabled());
		tip.findViewById(R.id.emailRB).performClick();
		View ok = tip.findViewById(R.id.tipOKBtn);
		// An incomplete address keeps OK disabled, and the full address enables it.
		type(tip, R.id.ccEmailAddressValue, "alex@");
		assertFalse(ok.isEnabled());
		type(tip, R.id.ccEmailAddressValue, "alex@example.com");
		ok.performClick();
		sign();

		// The card transaction stores the tip, the 24.36 total, the address and the signature. It
		// is queued, and the screen then starts the product menu.
		BestRingTransaction card = paid(pay);
		assertEquals("AUTH_CAPTURE", card.getTransactionType());
		assertEquals(10.06, card.getTips(), 0.001);
		assertEquals(24.36, card.getTotal(), 0.001);
		assertEquals("alex@example.com", card.getReceiptAddress());
		assertNotNull(card.getSignature());
		assertEquals(1, queueSize(pay));
		assertNull(openTabs(pay).getTab("ALEX"));
		assertEquals(ProductMenuActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardPaymentWithADecimalComma() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		add(menu, "Lager");
		TabPaymentActivity pay = payTab(menu, "ALEX");
		manualEntry(pay, "RIVERA", "4716550212345673", "12", "29").findViewById(R.id.mceCompletionButton).performClick();
		// In German formatting, decimals are written with a comma. The amounts read back must
		// still be a 1.00 tip and a 6.60 + 1.00 = 7.60 total. Locale.setDefault changes the whole
		// JVM, so the finally block restores the default for later tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			pay.findViewById(R.id.tabPaymentCreditButton).performClick();
			TipDetailDialog tip = shown(TipDetailDialog.class);
			tip.findViewById(R.id.d1TipBtn).performClick();
			tip.findViewById(R.id.tipOKBtn).performClick();
			sign();
			BestRingTransaction card = paid(pay);
			assertEquals(1.00, card.getTips(), 0.001);
			assertEquals(7.60, card.getTotal(), 0.001);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void cardPaymentInRealTimeOn() throws Exception {
		// Unlike the cash sales in this file, this card payment is sent to the server at once, so
		// nothing is queued.
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		add(menu, "Margarita");
		UsbReaders.attachSwiper();
		PaymentActivity pay = pay(menu).get();
		swipe(pay, RIVERA);
		// Here the swipe opens the tip dialog by itself.
		AppFlow.waitFor(() -> shown(TipDetailDialog.class) != null);
		ConnectivityManager network = (ConnectivityManager) pay.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// There is no active network from here on.
		shadowOf(network).setActiveNetworkInfo(null);
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		sign();
		AppFlow.waitFor(() -> "NO INTERNET CONNECTIVITY".equals(alertTitle()));

		shadowOf(network).setActiveNetworkInfo(online);
		// The network is back but the server is down, so sending fails.
		server.stop();
		payByCredit(pay);
		AppFlow.waitFor(() -> "TRANSACTION ERROR".equals(alertTitle()));

		// The field now holds the new server, so stopServer stops this one.
		server = BestRingServer.start(AppFlow.app());
		payByCredit(pay);
		// The third try goes through: the server keeps it, nothing is queued, and the cart is
		// empty.
		assertEquals("AUTH_CAPTURE", paid(pay).getTransactionType());
		assertEquals(1, server.getTransactions().size());
		assertEquals(0, queueSize(pay));
		assertTrue(ShoppingCart.getInstance().isEmpty());
	}

	@Test
	public void cardPaymentOfACloudTab() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		add(menu, "Margarita");
		// Creates the cloud tab TABLE 9. The tab screen finishes once it exists.
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity home = AppFlow.next(menu, TabHomeActivity.class);
		home.findViewById(R.id.BestRingTabCreateButton).performClick();
		SingleFieldEntryDialog entry = shown(SingleFieldEntryDialog.class);
		type(entry, R.id.singleFieldEntry, "TABLE 9");
		entry.findViewById(R.id.singleFieldOKButton).performClick();
		AppFlow.waitFor(home::isFinishing);
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity list = AppFlow.next(menu, TabHomeActivity.class);
		ListView tabs = list.findViewById(R.id.BestRingTabList);
		// The tab list fills in the background, so the test waits for its single row.
		AppFlow.waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 1);
		tabs.performItemClick(tabs.getAdapter().getView(0, null, tabs), 0, 0);
		list.findViewById(R.id.BestRingTabPaymentButton).performClick();
		// The payment screen is started after background work, so the test waits for its intent.
		AppFlow.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		TabPaymentActivity pay = AppFlow.next(list, TabPaymentActivity.class);
		// A card entered on this cloud tab opens the tip dialog by itself.
		manualEntry(pay, "RIVERA", "4716550212345673", "12", "29").findViewById(R.id.mceCompletionButton).performClick();
		AppFlow.waitFor(() -> shown(TipDetailDialog.class) != null);
		// Cancelling the tip asks for the cancel code, 4321.
		shown(TipDetailDialog.class).findViewById(R.id.tipCancelBtn).performClick();
		enter("4321");
		// a cloud tab keeps its card: another one entered is neither shown nor charged
		manualEntry(pay, "CHEN", "5425233430109101", "06", "29").findViewById(R.id.mceCompletionButton).performClick();
		assertNull(shown(TipDetailDialog.class));
		assertEquals("XXXXXXXXXXXX5673", text(pay, R.id.tabPaymentCreditNumber));
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		sign();
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null);
		assertEquals("AUTH_CAPTURE", paid(pay).getTransactionType());
		// Paying the cloud tab removes it from the server.
		assertTrue(server.getCloudTabs().getTabs(AppFlow.CLOUD_BAR).isEmpty());
	}

	@Test
	public void cardPaymentInRealTimeAuto() throws Exception {
		// The same bar as AppFlow.LOCAL_BAR, but with <RealTime>auto</RealTime>. Online, the card
		// goes to the server at once; offline, as at the end of this test, it is queued.
		ProductMenuActivity menu = openBar(AppFlow.LOCAL_BAR, "auto");
		add(menu, "Lager");
		TabPaymentActivity pay = payTab(menu, "JORDAN");
		// This card is sent to the server, which declines it.
		manualEntry(pay, "BLAKE", "4929000011112224", "12", "29").findViewById(R.id.mceCompletionButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		sign();
		AppFlow.waitFor(() -> "TRANSACTION DECLINED".equals(alertTitle()));
		// The tab is marked declined and keeps the id of the transaction the server recorded,
		// parsed back from that transaction's XML.
		assertTrue(tab(pay).isRealTimeTabDeclined());
		String declined = server.getTransactions().get(0);
		assertEquals(new BestRingTransaction(declined, BestRingTransaction.FULL_TRANSACTION).getTransactionID(), tab(pay).getBRTId());
		// Leaves the tab open and goes back to the menu.
		pay.findViewById(R.id.tabPaymentTabButton).performClick();
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity home = AppFlow.next(menu, TabHomeActivity.class);
		ListView tabs = home.findViewById(R.id.BestRingTabList);
		tabs.performItemClick(tabs.getAdapter().getView(0, null, tabs), 0, 0);
		// A declined tab can still be closed from the tab screen.
		assertTrue(home.findViewById(R.id.BestRingTabCloseButton).isEnabled());

		home.findViewById(R.id.BestRingTabPaymentButton).performClick();
		pay = AppFlow.next(home, TabPaymentActivity.class);
		ConnectivityManager network = (ConnectivityManager) pay.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline from here, so the card payment is queued: the queue holds 1, and the server
		// still holds only the declined transaction.
		shadowOf(network).setActiveNetworkInfo(null);
		manualEntry(pay, "RIVERA", "4716550212345673", "12", "29").findViewById(R.id.mceCompletionButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		sign();
		assertEquals("AUTH_CAPTURE", paid(pay).getTransactionType());
		assertEquals(1, queueSize(pay));
		assertEquals(1, server.getTransactions().size());
	}

	@Test
	public void cardEntriesAndCancelAreRefused() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.LOCAL_BAR);
		// Loads the declined-card list that the declined check further down relies on.
		feed(DeclinedCardListService.class);
		add(menu, "Lager");
		UsbReaders.attachSwiper();
		PaymentActivity pay = pay(menu).get();
		// One track only, with no expiry, is read as a bad swipe.
		swipe(pay, "%B4716550212345673^RIVERA/ALEX?");
		AppFlow.waitFor(() -> "CARD ERROR".equals(alertTitle()));
		assertEquals("BAD SWIPE or BAD MAGNETIC STRIP", alertMessage());
		// Both tracks but no holder name: refused as invalid, and no card is shown.
		swipe(pay, "%B4716550212345673^^2912101?;4716550212345673=2912101?");
		AppFlow.waitFor(() -> "INVALID CREDIT CARD".equals(alertTitle()));
		assertEquals("", text(pay, R.id.tabPaymentCreditNumber));

		ManualCardEntryDialog entry = manualEntry(pay, "", "4716550212345673", "12", "29");
		View ok = entry.findViewById(R.id.mceCompletionButton);
		// The last name is still empty.
		assertFalse(ok.isEnabled());
		type(entry, R.id.mceLastName, "RIVERA");
		// Eleven digits are too few for OK.
		type(entry, R.id.mceCardNumber, "47165502123");
		assertFalse(ok.isEnabled());
		type(entry, R.id.mceCardNumber, "4716550212345673");
		// Typing an expiry year of 20 raises CARD HAS EXPIRED at once, and pressing OK anyway
		// gives CARD ERROR.
		type(entry, R.id.mceExpiryYear, "20");
		assertEquals("CARD HAS EXPIRED", alertTitle());
		ok.performClick();
		assertEquals("CARD ERROR", alertTitle());
		type(entry, R.id.mceExpiryYear, "29");
		// Two numbers the app will not take. The first differs from the good number only in its
		// last digit.
		for (String refused : new String[] {"4716550212345674", "4111111111111111"}) {
			type(entry, R.id.mceCardNumber, refused);
			ok.performClick();
			assertTrue(alertMessage().startsWith("UNABLE TO USE THIS CARD"));
		}
		// A card on the declined list is refused with CARD DECLINED, and the credit button stays
		// hidden.
		type(entry, R.id.mceLastName, "BLAKE");
		type(entry, R.id.mceCardNumber, "4929000011112224");
		ok.performClick();
		assertEquals("CARD DECLINED", alertTitle());
		assertEquals(View.INVISIBLE, pay.findViewById(R.id.tabPaymentCreditButton).getVisibility());

		type(entry, R.id.mceLastName, "RIVERA");
		type(entry, R.id.mceCardNumber, "4716550212345673");
		ok.performClick();
		// Cancelling the tip needs 4321; 1234, the code that opens cash payments, is refused.
		// After the cancel, the tip dialog closes and the cash button returns.
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		TipDetailDialog tip = shown(TipDetailDialog.class);
		tip.findViewById(R.id.tipCancelBtn).performClick();
		assertFalse(enter("1234"));
		assertTrue(enter("4321"));
		assertFalse(tip.isShowing());
		assertEquals(View.VISIBLE, pay.findViewById(R.id.tabPaymentCashButton).getVisibility());
	}

	@Test
	public void job27_payWithAWristband() throws Exception {
		// Makes an NFC adapter available, so the payment screen can enable foreground dispatch for
		// itself, as checked below.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(AppFlow.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		feed(RFIDTagListService.class);
		add(menu, "Margarita");
		// This bar's receipts print, and savePrinter gives them somewhere to go.
		savePrinter();
		ActivityController<PaymentActivity> controller = pay(menu);
		PaymentActivity pay = controller.get();
		assertEquals(pay, shadowOf(NfcAdapter.getDefaultAdapter(pay)).getEnabledActivity());
		// Delivers the tag as a read made while the screen is in front.
		controller.newIntent(nfc("04A1B2C3D4"));
		assertEquals("PAY \n\nID:04A1B2C3D4", text(pay, R.id.tabPaymentPayWithRFIDButton));
		pay.findViewById(R.id.tabPaymentPayWithRFIDButton).performClick();
		TipDetailDialog tip = shown(TipDetailDialog.class);
		assertEquals("jamie.lee@example.com", text(tip, R.id.rfidEmailAddressValue));
		// The receipt-option group is hidden for wristband payments.
		assertEquals(View.GONE, tip.findViewById(R.id.receiptOptionRG).getVisibility());
		tip.findViewById(R.id.d1TipBtn).performClick();
		tip.findViewById(R.id.tipOKBtn).performClick();
		VerifyRFIDDialog verify = shown(VerifyRFIDDialog.class);
		type(verify, R.id.verifyRFIDPinEntry, "0000");
		verify.findViewById(R.id.verifyRFIDOKButton).performClick();
		// A wrong PIN keeps the dialog open with a message and sends nothing to the server.
		assertEquals("INCORRECT PIN, PLEASE TRY AGAIN", text(verify, R.id.verifyRFIDMessage));
		assertTrue(server.getTransactions().isEmpty());
		type(verify, R.id.verifyRFIDPinEntry, "1234");
		verify.findViewById(R.id.verifyRFIDOKButton).performClick();

		BestRingTransaction band = paid(pay);
		assertEquals("RFID", band.getTransactionType());
		assertEquals("04A1B2C3D4", band.getRFIDTagID());
		// 13.20 for the Margarita with tax, plus the 1.00 tip.
		assertEquals(14.20, band.getTotal(), 0.001);
		assertEquals(1, server.getTransactions().size());
		assertTrue(ShoppingCart.getInstance().isEmpty());
	}

	@Test
	public void wristbandsReadByEitherReaderAreRefusedUnlessRegistered() throws Exception {
		ProductMenuActivity menu = AppFlow.openBar(AppFlow.CLOUD_BAR);
		feed(RFIDTagListService.class);
		add(menu, "Margarita");
		// Attaches a USB tag reader with the given ids before the payment screen opens.
		UsbReaders.attach(0x072F, 0x2200, 0x0B);
		ActivityController<PaymentActivity> controller = pay(menu);
		PaymentActivity pay = controller.get();
		// The same unregistered tag reaches the screen through the USB reader and then through
		// NFC. Both paths must show the same title and message.
		UsbReaders.presentCard(GeneralUtilities.stringToByteArray("0411223344"));
		AppFlow.waitFor(() -> "TAG NOT FOUND".equals(alertTitle()));
		String acs = alertMessage();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		controller.newIntent(nfc("0411223344"));
		assertEquals("TAG NOT FOUND", alertTitle());
		assertEquals(acs, alertMessage());
		assertEquals("Please register the tag (UID: 0411223344) ", acs);

		// The band stored as declined is refused.
		UsbReaders.presentCard(GeneralUtilities.stringToByteArray("04E5F60718"));
		AppFlow.waitFor(() -> "TRANSACTION DECLINED".equals(alertTitle()));
		// A registered band shows its id on the pay button.
		UsbReaders.presentCard(GeneralUtilities.stringToByteArray("04A1B2C3D4"));
		AppFlow.waitFor(() -> pay.findViewById(R.id.tabPaymentPayWithRFIDButton).getVisibility() == View.VISIBLE);
		assertEquals("PAY \n\nID:04A1B2C3D4", text(pay, R.id.tabPaymentPayWithRFIDButton));
	}

	// ---- helpers

	///Saves the virtual printer as the printer setup screen leaves it (port TCP:127.0.0.1): the bars' receipts print.
	static void savePrinter() throws Exception {
		// The property names a fresh temp file for receipt output, and stopServer clears it after
		// the test.
		System.setProperty("stario.printer.output", File.createTempFile("receipt", ".bin").getPath());
		Files.write(AppFlow.app().getFileStreamPath("starprinter.properties").toPath(),
				"ipaddress=TCP:127.0.0.1\nmacaddress=00:11:62:00:00:01\nmodel=TSP143\nstatus=ONLINE\n".getBytes(StandardCharsets.UTF_8));
	}


	///The connection the payment screen's swiper has open.
	static ShadowUsbDeviceConnection usb(TabPaymentActivity pay) {
		// Reaches the private mDeviceManager, and its reader's mConnection, by reflection. These
		// field names must match the app's fields.
		BounceDeviceManager devices = ReflectionHelpers.getField(pay, "mDeviceManager");
		return Shadow.extract(ReflectionHelpers.getField(devices.getCardReader(), "mConnection"));
	}

	static void swipe(TabPaymentActivity pay, String tracks) {
		// Sends the tracks as US-ASCII bytes. The reader's connection exists only if
		// UsbReaders.attachSwiper ran before the screen was set up.
		usb(pay).writeIncomingData(tracks.getBytes(StandardCharsets.US_ASCII));
	}


	/**
	 * A retry after a failed attempt: the credit button, OK on the tip dialog, then the signature.
	 */
	static void payByCredit(TabPaymentActivity pay) throws Exception {
		pay.findViewById(R.id.tabPaymentCreditButton).performClick();
		shown(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
		sign();
	}

	static Intent nfc(String uid) {
		// A mock tag that carries only the UID bytes, with no technologies, delivered as
		// ACTION_TAG_DISCOVERED.
		Tag tag = Tag.createMockTag(GeneralUtilities.stringToByteArray(uid), new int[0], new Bundle[0], 0L);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}
	///Opens the bar as AppFlow.openBar does, its <RealTime> first set to the mode given in its product file.
	static ProductMenuActivity openBar(String bar, String realTime) throws Exception {
		AppFlow.putMenus();
		// The product file name comes from the bar name, lower-cased with spaces turned into
		// underscores: Main Bar gives main_bar.xml.
		File file = AppFlow.app().getFileStreamPath(bar.toLowerCase().replace(' ', '_') + ".xml");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Only the first <RealTime> element is rewritten, and this happens before launch, so the
		// app reads the new mode.
		Files.write(file.toPath(), xml.replaceFirst("<RealTime>\\w+</RealTime>", "<RealTime>" + realTime + "</RealTime>")
				.getBytes(StandardCharsets.UTF_8));
		LoginActivity login = AppFlow.launch();
		AppFlow.login(login, AppFlow.CLIENT_CODE, AppFlow.CLERK_ID);
		ClientMenuActivity clients = AppFlow.next(login, ClientMenuActivity.class);
		GridView grid = clients.findViewById(R.id.menuButtonGV);
		int i = 0;
		// Unlike AppFlow.openBar, this runs no layout pass; the click uses a view the adapter
		// builds.
		while (!bar.equals(grid.getAdapter().getItem(i))) {
			i++;
		}
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		return AppFlow.next(clients, ProductMenuActivity.class);
	}

	///Runs a background service the product menu starts, until it stops itself.
	static void feed(Class<? extends Service> type) throws Exception {
		// Only create() is called, with no start command.
		Service service = Robolectric.buildService(type).create().get();
		// Waits until the service stops itself, up to waitFor's 10 s.
		AppFlow.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	///Opens the manual card entry and fills it in.
	static ManualCardEntryDialog manualEntry(TabPaymentActivity pay, String name, String number, String month, String year) {
		// Fields are set in the order name, number, month, year, and the state of the dialog's OK
		// button follows from them.
		pay.findViewById(R.id.tabPaymentManEntry).performClick();
		ManualCardEntryDialog entry = shown(ManualCardEntryDialog.class);
		type(entry, R.id.mceLastName, name);
		type(entry, R.id.mceCardNumber, number);
		type(entry, R.id.mceExpiryMonth, month);
		type(entry, R.id.mceExpiryYear, year);
		return entry;
	}

	///Draws a stroke on the signature pad shown and presses OK.
	static void sign() throws Exception {
		// Runs the looper first, so the signature dialog opened by the previous step is showing.
		AppFlow.idle();
		CaptureSignatureDialog signature = shown(CaptureSignatureDialog.class);
		// The drawable pad is the frame's first child.
		View pad = ((FrameLayout) signature.findViewById(R.id.captureSignaturePad)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// One stroke through three points, down, move and up, all with the same time.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 20, 0));
		signature.findViewById(R.id.captureSignatureOKButton).performClick();
	}

	///Waits for the payment-complete dialog, closes it and returns the transaction paid.
	static BestRingTransaction paid(TabPaymentActivity pay) throws Exception {
		AppFlow.waitFor(() -> shown(PaymentCompleteDialog.class) != null);
		// Read before the dismiss. The idle afterwards lets the screen act on the dismissal.
		BestRingTransaction brt = lastTransaction(pay);
		shown(PaymentCompleteDialog.class).dismiss();
		AppFlow.idle();
		return brt;
	}

	static int queueSize(TabPaymentActivity pay) {
		// Reads the private mTransactionManager and returns how many sales wait for upload.
		return ((TransactionManager) ReflectionHelpers.getField(pay, "mTransactionManager")).getQueueSize();
	}

	///Fills in the coupon dialog shown.
	static ApplyCouponDialog coupon(String label, String amount, String code) {
		// The dialog must already be showing. Later calls fill the same dialog, overwriting its
		// fields.
		ApplyCouponDialog dialog = shown(ApplyCouponDialog.class);
		type(dialog, R.id.applyCouponLabelEntry, label);
		type(dialog, R.id.applyCouponAmountEntry, amount);
		type(dialog, R.id.applyCouponCodeEntry, code);
		return dialog;
	}


	///Clicks each product on the menu's first page, adding it to the cart.
	static void add(ProductMenuActivity menu, String... products) {
		GridView grid = menu.findViewById(R.id.product_list);
		for (String product : products) {
			int i = 0;
			// Searches by description from the first item. A product named twice is clicked twice,
			// adding two.
			while (!product.equals(((ProductItem) grid.getAdapter().getItem(i)).getDescription())) {
				i++;
			}
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		}
	}

	static ActivityController<PaymentActivity> pay(ProductMenuActivity menu) {
		// Returns the controller rather than the activity, so tests can deliver new intents such
		// as an NFC tag.
		menu.findViewById(R.id.payButton).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
	}

	///Puts the cart on a new local tab in the tab screen, then selects it there and pays it.
	static TabPaymentActivity payTab(ProductMenuActivity menu, String name) throws Exception {
		menu.findViewById(R.id.tabHomeButton).performClick();
		TabHomeActivity home = AppFlow.next(menu, TabHomeActivity.class);
		home.findViewById(R.id.BestRingTabCreateButton).performClick();
		SingleFieldEntryDialog entry = shown(SingleFieldEntryDialog.class);
		type(entry, R.id.singleFieldEntry, name);
		// Creating the tab finishes the tab screen, so it is opened again to select the new tab.
		entry.findViewById(R.id.singleFieldOKButton).performClick();
		menu.findViewById(R.id.tabHomeButton).performClick();
		home = AppFlow.next(menu, TabHomeActivity.class);
		ListView tabs = home.findViewById(R.id.BestRingTabList);
		// Row 0, since the tab just created is expected to be the only one.
		tabs.performItemClick(tabs.getAdapter().getView(0, null, tabs), 0, 0);
		home.findViewById(R.id.BestRingTabPaymentButton).performClick();
		return AppFlow.next(home, TabPaymentActivity.class);
	}

	static ItemModificationDialog modify(TabPaymentActivity pay, String product) {
		ListView list = pay.findViewById(R.id.tabPaymentCartList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ProductItem item = ((ProductItemSummary) list.getAdapter().getItem(i)).getProductItem();
			// Only regular-price rows, so repeated calls find the Lagers not yet changed.
			if (product.equals(item.getDescription()) && item.getState() == ProductItem.REGULARPRICE) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return shown(ItemModificationDialog.class);
			}
		}
		// Fails when no regular-price row of that product is left.
		throw new AssertionError("no row " + product);
	}

	static void zoom(ItemModificationDialog mod, boolean in) {
		ZoomControls zoom = mod.findViewById(R.id.zoomControls1);
		// Child 1 of ZoomControls is the zoom-in button and child 0 the zoom-out button.
		zoom.getChildAt(in ? 1 : 0).performClick();
	}

	static int count(TabPaymentActivity pay, String product, int state) {
		int n = 0;
		for (ProductItemSummary row : tab(pay).getItems()) {
			if (product.equals(row.getProductItem().getDescription()) && row.getProductItem().getState() == state) {
				// Adds each matching row's unit count, so a row of two comped Lagers counts 2.
				n += row.getCount();
			}
		}
		return n;
	}

	static BestRingTab tab(TabPaymentActivity pay) {
		// The tab the payment screen holds, read from its private field by name.
		return ReflectionHelpers.getField(pay, "barTab");
	}

	static OpenBestRingTabs openTabs(TabPaymentActivity pay) {
		return ReflectionHelpers.getField(pay, "openTabs");
	}

	static BestRingTransaction lastTransaction(TabPaymentActivity pay) {
		return ((TransactionManager) ReflectionHelpers.getField(pay, "mTransactionManager")).getLastTransaction();
	}
	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
