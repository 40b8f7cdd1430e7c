/*
 * Stores credit card rows in a SQLite database and reads them back one row at a time by id.
 * insertCCData turns newline-separated, comma-separated text into rows inside one transaction,
 * creating the table first if needed, and getCCInfo looks up a single row by id. Both methods hold
 * this instance's lock and open and close the inherited db field, so calls on one instance run one
 * at a time and each call must reopen the database.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.utilities.GeneralUtilities;

public class CreditCardDBManager extends SQLiteDBManager {

	public static final String CC_DATABASE_NAME = "brccdata";

	private static final String CC_COLUMN_ID 			= "ccid";
	private static final String CC_COLUMN_NUMBER			= "number";
	private static final String CC_COLUMN_TYPE				= "type";
	private static final String CC_COLUMN_EXPIRY			= "expiry";
	private static final String CC_COLUMN_LASTNAME			= "lastname";
	private static final String CC_COLUMN_EMAIL_ADDRESS 	= "emailaddress";
 
	private static final String TAG = CreditCardDBManager.class.getSimpleName();

	public CreditCardDBManager(Context context, String tName) {
		super(context, CC_DATABASE_NAME, tName);
	}	

    /**
     * ccid is declared unique, so the "replace into" in insertCCData overwrites the row that has
     * the same id instead of adding a second one. On failure this logs and returns false rather
     * than throwing, and insertCCData does not check the result.
     */
    private boolean createCCTable(SQLiteDatabase db, String tableName) {
    	boolean success = true;
		try {
	        String CREATE_CC_TABLE = "Create Table If Not Exists " + tableName +
				"( " 	+ CC_COLUMN_ID            		+ " text unique, " +				
						  CC_COLUMN_NUMBER  		+ " text, " +
						  CC_COLUMN_TYPE 			+ " text, " +
						  CC_COLUMN_EXPIRY 			+ " text, " +
						  CC_COLUMN_LASTNAME 		+ " text, " +
						  CC_COLUMN_EMAIL_ADDRESS 	+ " text, " +
						  "counter int" +
				");";
	        db.execSQL(CREATE_CC_TABLE);
	    }catch(Exception e) {
	    	success = false;
			Log.e(TAG, "Failed to Create Table: " + tableName, e);			
		}
		return success;		
	}

    
    /**
     * Returns an empty CreditCardInfo, never null, when no row or more than one row matches or the
     * query throws, so callers must tell "not found" apart by the object's fields.
     */
    public CreditCardInfo getCCInfo(String ccId, String tableName) {
    	synchronized (this) {	    
        	Cursor cursor = null;
    		CreditCardInfo ccInfo = new CreditCardInfo();
    		try {
    			db = getReadableDatabase();
    			cursor = db.query(tableName, new String[] {CC_COLUMN_ID, CC_COLUMN_NUMBER, CC_COLUMN_TYPE, CC_COLUMN_EXPIRY, 
						CC_COLUMN_LASTNAME, CC_COLUMN_EMAIL_ADDRESS}, CC_COLUMN_ID + " = ?", new String[] {String.valueOf(ccId)}, null, null, null);

    		   	if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
    		   		cursor.moveToPosition(0);
    		   		// The indexes follow the order of the projection array passed to query, not
    		   		// the column order of the table.
    		   		ccInfo.setCCId(cursor.getString(0));
    		   		ccInfo.setNumber(cursor.getString(1));
    		   		ccInfo.setType(cursor.getString(2));
    		   		ccInfo.setExpiry(cursor.getString(3));
    		   		ccInfo.setLastName(cursor.getString(4));
    		   		ccInfo.setEmailAddress(cursor.getString(5));
    		   	}
    		} catch (Exception e) {
    			Log.e(TAG, e.toString());
    		}finally {
    			if(cursor != null && !cursor.isClosed())
    				cursor.close();
    			if(db != null)
    				db.close();
    		}
    		return ccInfo;
 	   	} 
    }
    
    /**
    * Inserts credit card data into a SQLite DB in the form of a large string.  Each line is separated by \n.
    * @param ccdata     string of credit card data
    * @return the number of lines in the given data
    */
    public int insertCCData(String ccdata, String tableName) {	   	   
    	synchronized (this) {	
    		int size = 0;
	   	    try {
	   	    	db = getWritableDatabase();
	   	    	db.beginTransaction();

	   	    	createCCTable(db, tableName);
	   	    	
	   	    	// For example, "a,1,V,12/25,Doe,x@y,7\nb,2" gives two lines: only the first has
	   	    	// seven fields and is written, yet size becomes 2, because size counts lines and
	   	    	// not rows written.
	   	    	String[] ccData = ccdata.split("\n");
	   	    	Log.d(TAG, "#CC Entries :" + ccData.length);

	   			SQLiteStatement insert = db.compileStatement("replace into " + tableName + "(" + CC_COLUMN_ID + ", " + 
							CC_COLUMN_NUMBER+ ", " + CC_COLUMN_TYPE + ", " + CC_COLUMN_EXPIRY+ ", " + CC_COLUMN_LASTNAME + ", " + 
							CC_COLUMN_EMAIL_ADDRESS + ", counter)  values (?,?,?,?,?,?,?)");
	   	    	for(int i = 0 ; i < ccData.length ; i ++) {
	   				String[] linedata = ccData[i].split(",");	
	                // String.split drops trailing empty fields, so a line whose counter field is
	                // empty yields six fields and is skipped without notice.
	                if (linedata.length == 7) {
	                   	bindCCData(linedata, insert);
						insert.execute();
						// The counter is recorded only when the final line itself has seven
						// fields, so a malformed last line leaves the stored value unchanged.
						if(i == ccData.length - 1)
							GeneralUtilities.setLastModifiedCounterValue(tableName, linedata[6]);
	                }	
	            }	   	    	
	   			insert.close();
	   	    	size = ccData.length;
	   	    	// If any step above throws, this is skipped, endTransaction rolls back the whole
	   	    	// batch, and the method returns 0.
	   	    	db.setTransactionSuccessful();									
	   	    }	catch(Exception e) {
	   	    	 Log.e(TAG, "Batch Insert Of CC Data Failed" , e);	    	 
	   	    }  finally {
	    	    if(db != null && db.isOpen()) {
	    	    	db.endTransaction();
	    	    	db.close();	
	    	    }	    	   
	    	}   	      
	   	    return size;
    	}
   }
    
    /**
     * All seven values, including the counter, are bound as text in the column order of the
     * replace statement, so linedata must hold at least seven entries.
     */
    private void bindCCData(String[] linedata, SQLiteStatement insert) {
    	try {
			insert.bindString(1, linedata[0]);
			insert.bindString(2, linedata[1]);
			insert.bindString(3, linedata[2]);
			insert.bindString(4, linedata[3]);	
			insert.bindString(5, linedata[4]);
			insert.bindString(6, linedata[5]);	
			insert.bindString(7, linedata[6]);
    	}  catch(Exception e) {
			Log.e(TAG, "Convert RFID Data To Insertable Data Failed!", e);			
		} 	
    }

}
