/*
 * Checks what a launch shows once AppFlow.launch has waited out the automatic sync: both login
 * fields are visible and the login button is disabled.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.garbevia.bestring.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsTheLoginFormWithLoginDisabled() throws Exception {
		LoginActivity login = AppFlow.launch();
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginClientCode).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginClerkID).getVisibility());
		// Both fields are still empty here, and the test expects the button to be off.
		assertFalse(login.findViewById(R.id.loginButton).isEnabled());
	}
}
