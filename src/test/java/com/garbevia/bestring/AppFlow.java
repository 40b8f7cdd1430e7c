package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ShoppingCart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

///Test helper: drives the app from its start the way a clerk does.
public final class AppFlow {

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
		ShoppingCart.getInstance().emptyCart();
		for (File f : new File("stubs/s3/bucket").listFiles()) {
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
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		waitFor(() -> login.findViewById(R.id.sync_progress).getVisibility() != View.VISIBLE);
		return login;
	}

	///Starts the activity that `from` asked for last, checking its class.
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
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
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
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
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	public static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
