/*
 * Looks up RFID wristband info by tag id and bulk-inserts tag data. Each call goes through a fresh
 * RFIDDBManager for the given table, which is closed after its one call. Empty or null tag ids
 * return null without opening the database.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.text.TextUtils;

import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;

public class RfidTagManager
{
    private Context mContext;

    public RfidTagManager(Context context)
    {
        mContext = context;
    }

    public String getRFIDWristbandInfo(String tagId, String tableName)
    {
        String wristbandInfo = null;
        if (!TextUtils.isEmpty(tagId))
        {
            RFIDDBManager rfidDBManager = new RFIDDBManager(mContext, tableName);
            wristbandInfo = rfidDBManager.getTagInfo(tagId, tableName);
            rfidDBManager.close();
        }
        return wristbandInfo;
    }

    public int insertDataInLocalDB(String jsonArray, String tableName)
    {
        int numRows = 0;
        // A null table name skips the insert and reports 0 rows.
        if (tableName != null)
        {
            RFIDDBManager rfidDBManager = new RFIDDBManager(mContext, tableName);
            numRows = rfidDBManager.insertTagData(jsonArray, tableName);
            // The row count returned is the one RFIDDBManager reports for the insert.
            rfidDBManager.close();
        }
        return numRows;
    }
}
