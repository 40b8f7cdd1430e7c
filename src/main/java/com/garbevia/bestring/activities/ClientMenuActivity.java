/*
 * Shows a grid of client names read from a menu XML file named after the client code. When a name
 * is tapped, it stores that name in the shared LoginInfo and opens ProductMenuActivity for a
 * result. If the menu file can't be read, it returns RESULT_CANCELED with the exception class name
 * to its caller and finishes. Failures that the product screen reports back the same way become
 * alert dialogs here, chosen by matching that class name.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ClientMenuButtonAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.holdr.Holdr_ActivityMenulist;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;

public class ClientMenuActivity extends BestRingActivity implements Holdr_ActivityMenulist.Listener {
    /**
     * Set by the inject call in onCreate and null before it.
     */
    @Inject LoginInfo loginInfo;

    Holdr_ActivityMenulist holdr;

	private boolean externalRfidEnabled = false;

	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulist);
        ((BestRingApp) getApplication()).inject(this);
        holdr = new Holdr_ActivityMenulist(findViewById(android.R.id.content));

        holdr.setListener(this);

        // When external RFID is on, the screen is kept awake while this activity is visible.
        externalRfidEnabled = RFIDUtilities.isExternalRFIDEnabled();
        if(externalRfidEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Both methods read loginInfo, so they must stay after the inject call above.
        setHeader();
		buildMenuList();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Only the flag is re-read here; the keep-screen-on window flag from onCreate is neither
        // added nor cleared.
        externalRfidEnabled = RFIDUtilities.isExternalRFIDEnabled();
	}

	private void buildMenuList() {
		// For example, client code ABC reads menulist_ABC.xml from the app's private files
		// directory.
		File localFile = this.getFileStreamPath("menulist_" + loginInfo.getClientCode() + ".xml");
        Logger.debug(localFile.getAbsolutePath());
		BufferedReader menulistBR = null;
		StringBuilder menuListBuilder = new StringBuilder();
		try {
			menulistBR = new BufferedReader(new FileReader(localFile));
			String line;
			while ((line = menulistBR.readLine()) != null) {
				menuListBuilder.append(line + "\n");
			}

		} catch (IOException e) {
            // The extra holds Class.toString output such as "class java.io.FileNotFoundException",
            // the format onActivityResult below matches. finish only schedules closing, so parsing
            // below still runs on whatever was read.
            Logger.errorNotify(e);
			Intent i = new Intent().putExtra("exception", e.getClass().toString());
			setResult(RESULT_CANCELED, i);
			finish();
		} finally {
			try {
				if (menulistBR != null)
					menulistBR.close();
			} catch (IOException e) {
                Logger.errorNotify(e);
			}
		}
		String menuListXml = menuListBuilder.toString();

		//build menuitem list
		XMLParser parser = XMLParser.getInstance();
        // Client names are the values of each Client element inside ClientList.
        String clientListXml = parser.getTagValue("ClientList", menuListXml, true);
		ArrayList<String> clientNames = parser.getTagValues("Client", clientListXml, true);

		holdr.menuButtonGV.setAdapter(new ClientMenuButtonAdapter(this, clientNames));

		//set Listener
		holdr.menuButtonGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent i = new Intent(ClientMenuActivity.this, ProductMenuActivity.class);
				// The tapped cell's menuButton text is stored as the client name before the
				// product screen starts.
				loginInfo.setClientName(((TextView) view.findViewById(R.id.menuButton)).getText().toString());
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(i, 1);
			}
		});
	}

	@Override
	public void onLogoutButtonClick(Button logoutButton) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			Logger.debug("Result Code :" + resultCode);
			if (resultCode == RESULT_OK) {
			} else if (resultCode == RESULT_CANCELED && data != null) {
				// Only cancellations that carry data reach here. The name is matched by substring
				// in the order NumberFormatException, FileNotFoundException, NullPointerException,
				// with a generic message otherwise.
				String exceptionClassName = data.getStringExtra("exception");

				if (exceptionClassName.indexOf("NumberFormatException") > -1) {
					GeneralUtilities.showOKAlert(ClientMenuActivity.this, "Product XML File has missing SKUs",
							"Error Launching Product Menu");
				} else if (exceptionClassName.indexOf("FileNotFoundException") > -1) {
					GeneralUtilities.showOKAlert(ClientMenuActivity.this, "Product FILE NOT FOUND.", "Error Launching Product Menu");
				} else if (exceptionClassName.indexOf("NullPointerException") > -1) {
					GeneralUtilities.showOKAlert(ClientMenuActivity.this, "Check Product File, something is missing or duplicated.",
							"Error Launching Product Menu");
				} else {
                    Logger.debug(exceptionClassName);
					GeneralUtilities.showOKAlert(ClientMenuActivity.this, "Check Product File, UNKNOWN ERROR.", "Error Launching Product Menu");
				}
			}
		}
	}
	
	private void setHeader() {
	TextView tv = (TextView) findViewById(R.id.menuHeader);
    // For example, client code ABC and clerk ID 17 show "ABC - 17".
    tv.setText(loginInfo.getClientCode() + " - " + loginInfo.getClerkID());
	}
}
