/*
 * Keeps wristband tag records in a SQLite database and returns one record as a tagged text block.
 * insertTagData parses newline-separated, comma-separated text into rows inside one transaction,
 * getTagInfo looks up one row by tag, and isTableExists checks sqlite_master for the inherited
 * tableName. All three lock on the class object rather than the instance, so calls are serialised
 * across every RFIDDBManager instance, and each call opens and then closes the inherited db field.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class RFIDDBManager extends SQLiteDBManager {

	private static final String RFID_DATABASE_NAME = "brrfiddata";
	
	private static final String RFID_COLUMN_RFIDTAG 	= "rfidtag";
	private static final String RFID_COLUMN_EMAIL_ADDRESS 	= "emailaddress";
	private static final String RFID_COLUMN_PIN			= "pin";
	private static final String RFID_COLUMN_STATUS	 	= "status";	    
	private static final String RFID_COLUMN_EMAIL_FREQ	 	= "emailfreq";
	private static final String RFID_COLUMN_DECLINED	 	= "declined";
 
	
	public RFIDDBManager(Context context, String tName) {
		super(context, RFID_DATABASE_NAME, tName);
	}	

    /**
     * rfidtag is unique, so "replace into" overwrites an existing tag's row. Any exception from
     * execSQL propagates to insertTagData and out of it.
     */
    private boolean createRFIDTable(SQLiteDatabase db, String tableName) {
        String CREATE_RFID_TABLE = "Create Table If Not Exists " + tableName +
				"( " 	+ RFID_COLUMN_RFIDTAG + " text unique, " +										
						  RFID_COLUMN_EMAIL_ADDRESS + " text, " +
						  RFID_COLUMN_PIN + " text, " +
						  RFID_COLUMN_STATUS + " int, " +
						  RFID_COLUMN_EMAIL_FREQ + " int, " +
						  RFID_COLUMN_DECLINED + " int " +
				");";				
				
	        db.execSQL(CREATE_RFID_TABLE);
	    return true;
	 }

    /**
     * Status, email frequency and declined must be numeric text. Long.parseLong throws
     * NumberFormatException otherwise, and nothing in this class catches it, so the transaction is
     * not marked successful and rolls back.
     */
    private void bindTagData(String[] linedata, SQLiteStatement insert) {		
		insert.bindString(1, linedata[0]);
		insert.bindString(2, linedata[1]);
		insert.bindString(3, linedata[2]);
		insert.bindLong(4, Long.parseLong(linedata[3]));
		insert.bindLong(5, Long.parseLong(linedata[4]));		
		insert.bindLong(6, Long.parseLong(linedata[5]));		
		
    }
	   
    /**
    * Inserts wristband data into a SQLite DB in the form of a large string.  Each line is separated by \n.
    * @param tagdata     string of wristband data
    * @return the number of lines in the given data
    */
    public int insertTagData(String tagdata, String tableName) {	   	       	    
		synchronized (RFIDDBManager.class) {	
	   	    try {
	   	    	db = getWritableDatabase();
	   	    	db.beginTransaction();

	   	    	createRFIDTable(db, tableName);
	   	    	
	   	    	String[] wristbandData = tagdata.split("\n");
	   			SQLiteStatement insert = db.compileStatement("replace into " + tableName + "(" + RFID_COLUMN_RFIDTAG + ", " + 
							RFID_COLUMN_EMAIL_ADDRESS + ", " + RFID_COLUMN_PIN + ", " + RFID_COLUMN_STATUS + ", " + 
							RFID_COLUMN_EMAIL_FREQ + ", " + RFID_COLUMN_DECLINED + ")  values (?,?,?,?,?,?)");
	   			for(String tag : wristbandData) {
	    			String[] linedata = tag.split(",");	
	                // Lines that do not split into exactly six fields are skipped. For example,
	                // "t1,a@b,1234,1,0,0\nbad" writes one row but returns 2.
	                if (linedata.length == 6) {
	                   	bindTagData(linedata, insert);
						insert.execute();
	                }	 	
	            }		   	   	    		   	   
	   			insert.close();
	   	    	db.setTransactionSuccessful();	
	   	    	// The finally block still runs after this return, so endTransaction commits before
	   	    	// the caller gets the count.
	   	    	return wristbandData.length;								
	   	    }  finally {
	    	    if(db != null && db.isOpen()) {
	    	    	db.endTransaction();
	    	    	db.close();	
	    	    }
			}
	   }			
    }
    
    /**
     * Returns an empty string when the tag matches no row or more than one row. Exceptions from
     * the query propagate, and the finally block still closes the cursor and the database.
     */
    public String getTagInfo(String tagId, String tableName) {
    		synchronized (RFIDDBManager.class) {
	        	Cursor cursor = null;
	    		try {  
	    			StringBuilder sb = new StringBuilder();
	    			db = getReadableDatabase();
	    			cursor = db.query(tableName, new String[] {RFID_COLUMN_RFIDTAG, RFID_COLUMN_EMAIL_ADDRESS, RFID_COLUMN_PIN, RFID_COLUMN_STATUS, RFID_COLUMN_EMAIL_FREQ, RFID_COLUMN_DECLINED}, 
	    					RFID_COLUMN_RFIDTAG + " = ?", new String[] {String.valueOf(tagId)}, null, null, null);
	    		   	if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
	    		   		cursor.moveToPosition(0);
	    		   		sb.append("<RFIDWristbandInfo>\n");		    		   		
		    		   	sb.append("<RFIDTag>" 		    + cursor.getString(0) + "</RFIDTag>\n");
		    		   	sb.append("<EmailAddress>" 	+ cursor.getString(1) + "</EmailAddress>\n");
		    		   	sb.append("<PIN>" 		    + cursor.getString(2) + "</PIN>\n");		    		   	
		    		   	sb.append("<Status>" 		+ cursor.getInt(3) 	  + "</Status>\n");
		    		   	sb.append("<EmailFrequency>" + cursor.getInt(4) + "</EmailFrequency>\n");
		    		   	sb.append("<Declined>" 		 + cursor.getInt(5) + "</Declined>\n");
		    		   	sb.append("</RFIDWristbandInfo>");		    		   			    
	    		   	}
	    			return sb.toString();
	    		} finally {
	    			if(cursor != null && !cursor.isClosed())
	    				cursor.close();
	    			if(db != null)
	    				db.close();
	    		}
	    	}
    }
    
    /**
     * Returns false when tableName is null or the database is not open.
     */
    public boolean isTableExists() {
    	synchronized (RFIDDBManager.class) {
    		boolean status = false;
    		db = getReadableDatabase();
    		if(tableName != null && db != null && db.isOpen()) {  
    			String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
    	        // The type filter keeps an index or view with the same name from counting as the
    	        // table.
    	        Cursor cursor = db.rawQuery(sql, new String[] {"table", tableName});
    	        // A COUNT(*) query always returns exactly one row, so this branch runs, and closes
    	        // the cursor and the database, whenever the query succeeds.
    	        if(cursor.moveToFirst()) {
    	           int count = cursor.getInt(0);
    	           cursor.close();
    	           db.close();
    	           if(count > 0)
    	        	   status = true;    	           
    	        }
    		}
    		return status;
    	}
   }
}
