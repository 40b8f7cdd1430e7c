package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file per kind of data (brccdata, brrfiddata), one table per event. The event's
 * table is created whenever the database is opened, so a lookup made before the first sync finds
 * an empty table instead of failing.
 */
public class SQLiteDBManager extends SQLiteOpenHelper {

	/**
	 * Raising the version runs onUpgrade, which changes nothing. The per-event tables are only
	 * ever created.
	 */
	private static final int DATABASE_VERSION = 1;

	// Same columns as CreditCardDBManager.createCCTable and RFIDDBManager.createRFIDTable
	private static final String CC_TABLE_COLUMNS = "ccid text unique, number text, type text, expiry text, "
			+ "lastname text, emailaddress text, counter int";
	private static final String RFID_TABLE_COLUMNS = "rfidtag text unique, emailaddress text, pin text, "
			+ "status int, emailfreq int, declined int";

	protected SQLiteDatabase db = null;
	protected String tableName = null;
	private String databaseName = null;

	public SQLiteDBManager(Context context, String databaseName, String tableName) {
		super(context, databaseName, null, DATABASE_VERSION);
		this.databaseName = databaseName;
		this.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// tables are per event, created in onOpen
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Skipped for a read-only database, which cannot take the create. Also skipped when no
		// event table is named.
		if (tableName != null && !db.isReadOnly()) {
			// Any database name other than the card-holder one gets the wristband columns.
			String columns = CreditCardDBManager.CC_DATABASE_NAME.equals(databaseName) ? CC_TABLE_COLUMNS : RFID_TABLE_COLUMNS;
			// A table name cannot be a bound parameter, so tableName goes into the SQL as text and
			// must be a valid identifier.
			db.execSQL("Create Table If Not Exists " + tableName + "( " + columns + ");");
		}
	}
}
