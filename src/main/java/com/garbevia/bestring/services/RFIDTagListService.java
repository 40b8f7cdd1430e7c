package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.RfidTagManager;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.inject.Inject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Syncs the RFID tag table for the current event into the local database, then stops itself;
 * onDestroy schedules the next run, so it repeats every two minutes while a table name is set.
 */
public class RFIDTagListService extends Service {
	
	@Inject BestRingApi mApi;
	@Inject ClientProducts mClientProducts;
	private RfidTagManager mTagManager;
	private String tableName;
	private String macAddress = null;
	private EncryptionUtilities eu = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		((BestRingApp) getApplication()).inject(this);
		Logger.debug("RFIDTagListService onCreate");
		
		/*****If there is a tablename in client products, set up and update locally db, else stop service *****/
		eu = new EncryptionUtilities();
		mTagManager = new RfidTagManager(this);
		// An empty result ends the service at once, and no sync is attempted for this start.
		tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
	    
	    if(!TextUtils.isEmpty(tableName)){
	    	//if we get a tablename, update rfid table in db
	    	updateRFIDTagList();
	    } else {
	    	Logger.error(new IllegalStateException("tableName null from ClientProducts"));
	    	stopSelf();
	    }
	} 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, but all work is started from onCreate, so a restart with the service still alive
		// does not start a second sync.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Logger.debug("RFIDTagListService onDestroy");
		
		/*****whenever service is destroyed, create a timer in 2 mins from now as a new update happens *****/
		if (!TextUtils.isEmpty(mClientProducts.getTableName())) {
			// Request code 0 and a fixed intent give the same PendingIntent each time, so each new
			// alarm replaces the one already set.
			PendingIntent pendingRestarter = PendingIntent.getService(this, 0, new Intent(this, RFIDTagListService.class), 0);
			// Two minutes: 2 * 60000 ms = 120000 ms after now, wall-clock time, not waking the
			// device.
			long wakeUpTime = System.currentTimeMillis() + 2 * DateUtils.MINUTE_IN_MILLIS;
			((AlarmManager) (getSystemService(ALARM_SERVICE))).
				set(AlarmManager.RTC, wakeUpTime, pendingRestarter);
		}
		super.onDestroy();
	}
	
	private void updateRFIDTagList(){
		
		/*****sets up async task for loading in rfid tags*****/
		Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				// Paging ends when a page returns fewer than 3000 records, for example 3000, 3000,
				// 1200 means three requests with pageStart 0, 1, 2.
				int recordsPerPage = 3000;
				int pageStart = 0;
				// Starts equal to the page size so the loop runs at least once.
				int recordCount = recordsPerPage;
				Logger.debug("updating RFID list");
				long timestamp = 0;
				// Taken before the first page, so rows changed while paging are newer than the saved time.
				long syncStart = new Date().getTime();
				
				//get latest timestamp when update happened so we know when to update from
				try {
					// Zero when no properties file exists yet, which requests from the start; a
					// read error also leaves it at zero.
					timestamp = getLastUpdatedTimestamp(RFIDTagListService.this, tableName);
				} catch (IOException ioe) {
					Logger.error(ioe);
				}
				
				//get macAddress to send with the request
				macAddress = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				/*****while there are still records to update, make calls to servlet and update local db*****/
				while (recordsPerPage == recordCount) { //while there have records to update
					
					// Runs on a pool thread, so the blocking call does not touch the main thread;
					// an exception here goes to the error handler, which stops the service.
					Response theResponse = mApi.updateRFIDTagList("UpdateWristbandData", tableName, 
							timestamp, "870E8C745C3A165C3F62C584EC599000F3A512180A649C0F48ABEA81C0A8E1865A9876EA877A4C099FE95F4369F6411FF548F8EDB771BF90103AF3F93C5B58399C2A088B4FC75AD7478FE52BB287E14CBCEA5C4ACD80287893B197FCA17DB9FD9DFFA5923586E6C91F5A457DBA506787", pageStart, recordsPerPage, macAddress);
			
					// A null or empty body ends paging below, with recordCount still a full page.
					if (null != theResponse.getBody()) {
						
						String response = new String(((TypedByteArray) theResponse.getBody()).getBytes());
					
						if (!TextUtils.isEmpty(response)) {
						
							//if there is something returned from servlet, set pagestart+1 as last and set record count
							Logger.debug("RFID TAG TABLET SERVLET DATA ENCRYPTED LENGTH:" + response.length() );
							Logger.debug("rfid response: " + response);
							
							// The literal "NO UPDATES" is sent unencrypted and ends paging with
							// zero records.
							if(response.compareTo("NO UPDATES") != 0){
								String tagData = eu.decrypt(response, 1);
								// The returned row count drives the loop, so it must be the number
								// of records in this page.
								recordCount = mTagManager.insertDataInLocalDB(tagData, tableName);
								// pageStart counts pages, not records.
								pageStart++;
								Logger.debug("RFID TAG TABLET SERVLET DATA LENGTH:" + tagData.length() );
								Logger.debug("getRFIDData, size: " + recordCount );
								Logger.debug("getRFIDData, page: " + pageStart);
							} else {
								recordCount = 0;
								Logger.debug("getRFIDData, size: " + recordCount );
								Logger.debug("RFID TAG TABLET SERVLET DATA :" + "NO UPDATES");
							}
							continue;
						}
					}
					// An empty answer ends the run with the timestamp unsaved, so the next run asks
					// for the same page again.
					break;
				}
				/*****resets update timestamp*****/
				if (recordsPerPage > recordCount) {
					/***reset updatedtimestamp****/
					timestamp = syncStart;
					// Saved only after paging ends short of a full page; the time is the sync's start.
					try {
						setLastUpdatedTimestamp(RFIDTagListService.this, tableName, String.valueOf(timestamp));
					} catch (IOException error) {
						Logger.error(error);
					}
				}
				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		})
		.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				// Stopping triggers onDestroy, which sets the next alarm; the error path below
				// also stops for the same reason.
				stopSelf();
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				Logger.errorNotify(throwable);
				stopSelf();
			}
		});
	}
	
/*******helper methods********/
	
	public long getLastUpdatedTimestamp(Context context, String tableName) throws IOException {
		long timestamp = 0;
		FileInputStream fis = null;
		String fileName = tableName + ".properties";
		File rfidPropertiesFile = context.getFileStreamPath(fileName);
		if (rfidPropertiesFile.exists()) {
			fis = new FileInputStream(rfidPropertiesFile);
			Properties rfidProperties = new Properties();
			rfidProperties.load(fis);
			// A file without the key makes parseLong throw NumberFormatException, which is not an
			// IOException and is not caught by the caller.
			timestamp = Long.parseLong(rfidProperties.getProperty("lastUpdatedTimestamp"));
		}
		// If load or parse throws, this close is skipped.
		if (fis != null) {
			fis.close();
		}
		return timestamp;
	}

	public void setLastUpdatedTimestamp(Context context, String tableName, String timestamp) throws IOException {
		FileOutputStream fos = null;
		String fileName = tableName + ".properties";
		Logger.debug("RFID Properties file: " + fileName);
		File rfidPropertiesFile = context.getFileStreamPath(fileName);
		Properties rfidProperties =  new Properties();
		rfidProperties.setProperty("lastUpdatedTimestamp", timestamp);
		Logger.debug("RFID properties file, updated timestamp " + timestamp);
		try {
			// Overwrites the whole file, so lastUpdatedTimestamp is its only key.
			fos = new FileOutputStream(rfidPropertiesFile);
			rfidProperties.store(fos, null);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
}
