/*
 * Base for the app's screens. On creation it locks the screen to landscape, letting the sensor
 * pick either side, and hides the status bar, so subclasses must call super.onCreate to get this.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

///Base activity: sensor landscape orientation, full screen.
public class BestRingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
