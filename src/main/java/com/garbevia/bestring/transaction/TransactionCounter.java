/*
 * Counts transactions per "day", where a day runs from 5:00 to the next 5:00 in the default
 * calendar's time zone. The count and the last transaction's time are kept in a properties file in
 * app-private storage, so they survive restarts. getInstance lazily creates one shared instance,
 * and its constructor reloads the saved values. incrementTransactionCount applies the reset rule,
 * bumps the count and rewrites the file. Every failure is logged and swallowed, so callers always
 * get the in-memory count.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class TransactionCounter {

	/**
	 * Created by the first getInstance call; later calls ignore their Context argument.
	 */
	private static TransactionCounter transactionCounterInstance = null;
	private FCSLogger logger = null;

	private Context context = null;

	//Transaction variables
	private Date lastTransactionTimestamp = null;
	private long dailyTransactionCount = 0L;

	private TransactionCounter(Context ctx){
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			this.context = ctx;

			// Resolves the name under the app's private files directory, the same file
			// writeCountToFile writes.
			File localFile = context.getFileStreamPath("transactioncount.properties");
			if (localFile.exists())
			{
				FileInputStream fis = new FileInputStream (localFile);
				//now read out the stored count
				Properties tcProps = new Properties();
				tcProps.load(fis);
				fis.close();

				// If a property is missing, Long.valueOf throws and the catch keeps whatever was
				// assigned before the failure, defaulting to a null timestamp and count 0.
				this.lastTransactionTimestamp = new Date(Long.valueOf(tcProps.getProperty("lastTransactionTimestamp")));
				this.dailyTransactionCount = Long.valueOf(tcProps.getProperty("dailyTransactionCount"));
			}
		}catch(Exception e){
			logger.exception(null,e);
		}
	}

	public static TransactionCounter getInstance(Context ctx){
		if (transactionCounterInstance == null){
			transactionCounterInstance = new TransactionCounter(ctx);
		}

		return transactionCounterInstance;
	}

	public long incrementTransactionCount(){
		try {
			logger.method_entry_trace();

			// With no earlier transaction there is nothing to compare, so the count simply goes
			// from 0 to 1.
			if (this.lastTransactionTimestamp != null)
			{
				Date current = new Date();

				//Reset count every morning at 5
				Date todaysSentinel = getTodaysSentinel(current);
				int hr = getHourOfDay(current);

				// Resets from 5:00 on the current day, when the last transaction came before
				// today's 5:00 sentinel. Between midnight and 5:00 the count keeps running, so a
				// day runs from 5:00 to 5:00. The hr > -1 test rejects the -1 that getHourOfDay
				// returns on failure.
				if (hr > -1 && hr >= 5 && this.lastTransactionTimestamp.compareTo(todaysSentinel) < 0) {
					this.dailyTransactionCount = 0L;
				}
			}

			// Updated on every call, so the next reset check compares against this transaction.
			this.lastTransactionTimestamp = new Date();
			dailyTransactionCount++;

			// A failed write is only logged, so the in-memory count can run ahead of the file.
			writeCountToFile();

			logger.debug(null,"TRANSACTION COUNT :" + dailyTransactionCount + ", at " + this.lastTransactionTimestamp.toString());

		}catch(Exception e){
			logger.exception(null,e);
		}

		// Returned even when an exception skipped the increment.
		return this.dailyTransactionCount;
	}

	public long getTransactionCount(){
		return this.dailyTransactionCount;
	}

	private void writeCountToFile(){
		try{
			logger.method_entry_trace();

			File localFile = context.getFileStreamPath("transactioncount.properties");
			FileOutputStream fos = new FileOutputStream (localFile);
			Properties tcProps = new Properties();
			// Both values are stored as decimal strings, the timestamp as epoch milliseconds,
			// matching what the constructor parses.
			tcProps.put("lastTransactionTimestamp",new Long(this.lastTransactionTimestamp.getTime()).toString());
			tcProps.put("dailyTransactionCount",new Long(this.dailyTransactionCount).toString());
			tcProps.save(fos, "TransactionCount");
			fos.close();
		}catch(Exception e){
			logger.exception(null,e);
		}
	}


	private int getHourOfDay(Date ts){
		// -1 marks a failed calendar lookup; the caller checks for it.
		int hourOfDay = -1;

		try{
			logger.method_entry_trace();


			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(ts);
			hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

		}catch(Exception e){
			logger.exception(null,e);
		}

		return hourOfDay;
	}

	private Date getTodaysSentinel(Date ts){
		Date sentinel = null;
		try{
			logger.method_entry_trace();

			Calendar cal = GregorianCalendar.getInstance();

			cal.setTime(ts);
			// Keeps the date of ts and sets the time to exactly 5:00:00.000; e.g. 14:30 on a day
			// gives 5:00 that same day.
			cal.set(Calendar.HOUR_OF_DAY, 5 );
			cal.set(java.util.Calendar.MINUTE, 0);
			cal.set(GregorianCalendar.SECOND, 0);
			cal.set(GregorianCalendar.MILLISECOND, 0);

			sentinel = cal.getTime();
			logger.debug(null,sentinel.toString());
		}catch(Exception e){
			logger.exception(null,e);
		}

		return sentinel;
	}
}
