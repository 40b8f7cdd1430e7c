/*
 * Provides one shared ClerkIDs object that checks clerk IDs by their format and can load an ID
 * list from clerk_ids.xml. The file load uses the Context passed to init, so init must run before
 * it.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class ClerkIDs {
	private static ClerkIDs clerkIDsInstance = null;
	private ArrayList<String> clerkIDList = null;
	private Context context = null;
	private FCSLogger logger = null;
	
	
	private ClerkIDs() {
		logger = FCSLogger.getInstance();
	}
	
	
	public static ClerkIDs getInstance() {
		if(clerkIDsInstance == null) {
			clerkIDsInstance = new ClerkIDs();
		}
		
		return clerkIDsInstance;
	}
	
	
	public void init(Context newContext) {
		context = newContext;
	}
	
	
	
	public boolean isClerkIDValid(String cid) {
		boolean valid = false;
		
		try {
			// A five-character ID passes when its second and third characters, and its fourth and
			// fifth, each parse as a number from 1 to 99; for example A0512 gives 5 and 12 and is
			// valid, while A0012 gives 0 and is not. The first character is not checked. Null or
			// non-numeric input throws, is logged, and yields false.
			if(cid.length() == getIDLength()) {
				String barCode = cid.substring(1, 3);
                String clerkCode = cid.substring(3, 5);
                
                int barCodeVal = Integer.valueOf(barCode);
                int clerkCodeVal = Integer.valueOf(clerkCode);
                
                if( (barCodeVal > 0 && barCodeVal < 100) &&
                    (clerkCodeVal > 0 && clerkCodeVal < 100) ) {
                    valid = true;
                }
			}
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
		
		return valid;
	}
	
	
	public int getIDLength() {
	    return 5;
	}
	
	
	private void parseFromXMLFile() {
		try {
			// The file is looked up in the app's private file directory through the stored
			// Context.
			File localFile = context.getFileStreamPath("clerk_ids.xml");
			logger.debug(null, localFile.getAbsolutePath());
			StringBuilder mlSB = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(localFile));
			
			String line = null;
			while((line = reader.readLine()) != null) {
				mlSB.append(line + "\n");
			}
			
			reader.close();
			
			String mlString = mlSB.toString();
			
			XMLParser parser = XMLParser.getInstance();
			// The ClerkIDs block is extracted first, then every ClerkID value inside it.
			String clerkList = parser.getTagValue("ClerkIDs", mlString, true);
			clerkIDList = parser.getTagValues("ClerkID", clerkList, true);
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
	}
}
