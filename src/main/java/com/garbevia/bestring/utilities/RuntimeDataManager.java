package com.garbevia.bestring.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class RuntimeDataManager {
	/** Constants
	 * runtimeDataFileName = filename for properties file
	 */
	private static final String runtimeDataFileName = "runtime.properties";
	
	/** Members
	 * rdmProperties = actual properties loaded from the runtime property file
	 */
	private Properties rdmProperties = new Properties();
	private static RuntimeDataManager rdmInstance = null;
	
	
	/** Constructors
	 * Singleton so requires an existing context to build and will be forced by using getInstance(...)
	 * @param (Context) context - context of the application
	 */
	private RuntimeDataManager(Context context) {
		loadRuntimeData(context);
	}

	
	/** Method
	 * getInstance() = returns single instance of RuntimeDataManager
	 * @param (Context) context - context of the current application
	 * @return RuntimeDataManager instance that was just created or previously instantiated
	 */
	public static RuntimeDataManager getInstance(Context context) {
		// The context is used only on the first call. Later calls return the existing instance,
		// whatever context they pass.
		if (rdmInstance == null) {
			rdmInstance = new RuntimeDataManager(context);
		}
		
		return rdmInstance;
	}
	 

	/** Method
	 * loadRuntimeData(context) = load the default runtime properties from file
	 * @param Context context - application context to lock onto filesDir
	 */
	private void loadRuntimeData(Context context) {
		try {
			File iFile = new File(context.getFilesDir(), runtimeDataFileName);
			// The properties object is created only after this file opens. If opening fails,
			// rdmProperties keeps its previous value.
			FileInputStream iStream = new FileInputStream(iFile);
 
			rdmProperties = new Properties();
 
			Logger.debug("InputStream is: " + iStream);
			rdmProperties.load(iStream);
			iStream.close();
		} catch (IOException err) {
			Logger.error(err);
		}
	}

	
	/** Method
	 * getProperty() = get a single property from the generic runtime properties (Settings)
	 * @param key - String key for the property
	 * @return String property that corresponds to that key, or null if not found/supplied
	 */
	public String getProperty(String key) {
		String property = null;

		// Null and empty keys return null without touching the properties.
		if (key != null && key.length() > 0) {
			property = rdmProperties.getProperty(key);
		}
		
		return property;
	}

	
	/** Method
	 * setProperty() = set a single property from the generic runtime properties (Settings)
	 * @param key - String key for the property
	 * @param value - String value for the property
	 */
	public void setProperty(String key, String value) {
		// A null key or value is ignored, because Properties does not accept nulls.
		if (key != null && value != null) {
			rdmProperties.setProperty(key, value);
		}
	}


	/** Method
	 * saveRuntimeData(context) = save the runtime properties
	 * @param Context context - application context to lock onto filesDir
	 */
	public void saveRuntimeData(Context context) {
		try {
			File oFile = new File(context.getFilesDir(), runtimeDataFileName);
			// This writes the whole property set, replacing the existing file.
			FileOutputStream oStream = new FileOutputStream(oFile);
 
			Logger.debug("OutputStream is: " + oStream);
			rdmProperties.save(oStream, "");
			oStream.close();
		} catch (IOException err) {
			Logger.errorNotify(err);
		}
	}

} //end of RuntimeDataManager
