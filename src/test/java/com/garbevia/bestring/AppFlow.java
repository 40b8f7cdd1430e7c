package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

///Test helper: drives the app from its start the way a clerk does.
public final class AppFlow {

	/**
	 * Typed at login; the two bar names must equal the client menu grid items exactly, as openBar
	 * compares them with equals.
	 */
	public static final String CLIENT_CODE = "BR01";
	public static final String CLERK_ID = "A0101";
	public static final String LOCAL_BAR = "Main Bar";
	public static final String CLOUD_BAR = "VIP Lounge";

	private AppFlow() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	///Puts the bucket's menu files into the app's files, as a finished sync leaves them (again, for a second login).
	public static void putMenus() throws Exception {
		// The cart is one shared instance, so it is emptied here to keep items from an earlier
		// test out of this one.
		ShoppingCart.getInstance().emptyCart();
		// The path is relative to the test's working directory, and listFiles gives null if the
		// directory is not there.
		for (File f : new File("stubs/s3/bucket").listFiles()) {
			// Copied flat by file name; REPLACE_EXISTING lets a second call in the same test
			// overwrite the first copies.
			Files.copy(f.toPath(), app().getFileStreamPath(f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static <T> T inject(T object) {
		((BestRingApp) app()).inject(object);
		return object;
	}

	///The launcher activity, started from the manifest's launcher intent, once its automatic sync has ended (its
	///error alert, with the S3 stand-in down, then comes before the alerts a test waits for).
	public static LoginActivity launch() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() takes the activity through create, start and resume, which starts the automatic
		// sync.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// Fails through waitFor after about 10 s if the progress view never leaves VISIBLE.
		waitFor(() -> login.findViewById(R.id.sync_progress).getVisibility() != View.VISIBLE);
		return login;
	}

	///Starts the activity that `from` asked for last, checking its class.
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// This takes the intent off the shadow's list, so a second call for the same start fails
		// the assertNotNull.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch started activities itself; this builds and sets up a new one
		// from the captured intent.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static void login(LoginActivity login, String code, String clerk) {
		((EditText) login.findViewById(R.id.loginClientCode)).setText(code);
		((EditText) login.findViewById(R.id.loginClerkID)).setText(clerk);
		login.findViewById(R.id.loginButton).performClick();
	}

	///Logs in and opens the bar's product menu.
	public static ProductMenuActivity openBar(String bar) throws Exception {
		putMenus();
		LoginActivity login = launch();
		login(login, CLIENT_CODE, CLERK_ID);
		ClientMenuActivity clients = next(login, ClientMenuActivity.class);
		GridView grid = clients.findViewById(R.id.menuButtonGV);
		// Measured and laid out so the grid has a size before its adapter views are used for the
		// click.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		// There is no break, so every matching item is clicked; with no match, next() fails with
		// "no activity started".
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (bar.equals(grid.getAdapter().getItem(i))) {
				View cell = grid.getAdapter().getView(i, null, grid);
				grid.performItemClick(cell, i, i);
			}
		}
		return next(clients, ProductMenuActivity.class);
	}

	///Runs the main looper while background threads work, until the condition holds (10 s at most).
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms, 10 s in all, plus the time spent running the condition.
		for (int i = 0; i < 200; i++) {
			// Idling first runs what background threads posted to the main thread before the
			// condition is checked.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	public static void idle() throws Exception {
		// Ten rounds of 20 ms give background work about 200 ms to post results; the final idle
		// runs what the last sleep let in.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	///The dialog of this type shown last that is still showing, or null.
	public static <T extends Dialog> T shown(Class<T> type) {
		// The list is in showing order, so it is scanned from the end to find the newest dialog
		// first.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return type.cast(dialogs.get(i));
			}
		}
		return null;
	}

	///Types into the single-field dialog shown last and presses its OK; false when OK stays disabled.
	public static boolean enter(String text) {
		// No SingleFieldEntryDialog showing gives null here and a NullPointerException on the next
		// line.
		SingleFieldEntryDialog dialog = shown(SingleFieldEntryDialog.class);
		((EditText) dialog.findViewById(R.id.singleFieldEntry)).setText(text);
		View ok = dialog.findViewById(R.id.singleFieldOKButton);
		if (ok.isEnabled()) {
			ok.performClick();
		}
		// Read after the click: false means the typed text kept OK disabled and nothing was
		// pressed.
		return ok.isEnabled();
	}

	///The title of the alert shown last, while it shows.
	public static String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null both when no alert was ever shown and when the latest one has been dismissed.
		return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getTitle());
	}

	public static String alertMessage() {
		// Unlike alertTitle this does not check isShowing, so it still reads an alert that was
		// dismissed.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	///Key presses as the keyboard-style swiper (a keyboard device named as the MagTek reader) sends them, or as the
	///soft keyboard (device id -1) when not hardware.
	public static void type(View field, String text, boolean hardware) {
		// Id 1 matches the device id given to each hardware event below.
		InputDevice swiper = new InputDevice.Builder().setId(1).setName("Mag-Tek USB Swipe Reader").build();
		// Yields a down and an up event for each character, with shift meta state for capitals;
		// "\n" becomes Enter.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			// Rebuilt with repeat 0 and scan code 0 because the device id can only be set through
			// the constructor.
			KeyEvent event = new KeyEvent(key.getDownTime(), key.getEventTime(), key.getAction(), key.getKeyCode(),
					0, key.getMetaState(), hardware ? 1 : KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
			if (hardware) {
				// Makes getDevice() on the event return the swiper's name and id, not only the
				// bare id.
				Shadow.<ShadowInputEvent>extract(event).setDevice(swiper);
			}
			field.dispatchKeyEvent(event);
		}
	}

	///A keyboard-style card swiper: the tracks typed by a keyboard device, Enter ending the swipe.
	public static void keyboardSwipe(View field, String tracks) {
		// The trailing newline is typed as Enter, which ends the swipe.
		type(field, tracks + "\n", true);
	}
}
