// Stand-in for the Android device: starts the app in Robolectric as Android would (the manifest's
// application class and its MAIN/LAUNCHER activity), lets the screen settle, prints its visible
// texts and saves a screenshot under target/. Run by the README's run command.
package com.garbevia.bestring.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.stubs.server.BestRingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		s3("start");
		BestRingServer server = BestRingServer.start(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		View screen = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(screen);
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/screen.png");
		server.stop();
		s3("stop");
	}

	///The S3 stand-in's script, kept off the test runner's own input and output.
	private static void s3(String command) throws Exception {
		new ProcessBuilder("stubs/s3/s3.sh", command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/s3.log")))
				.start().waitFor();
	}

	///Runs the main looper until the background work (the sync) has had time to finish.
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
