package com.garbevia.bestring.daos;

import android.content.Context;
import android.text.TextUtils;

import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;

/**
 * Opens an RFIDDBManager for each call and closes it before returning.
 */
public class RfidTagManager
{
    private Context mContext;

    public RfidTagManager(Context context)
    {
        mContext = context;
    }

    public String getRFIDWristbandInfo(String iotdId, String activeSessionId)
    {
        String wristbandInfo = null;
        // An empty or null tag id skips the lookup and returns null.
        if (!TextUtils.isEmpty(iotdId))
        {
            RFIDDBManager rfidDBManager = new RFIDDBManager(mContext, activeSessionId);
            wristbandInfo = rfidDBManager.getTagInfo(iotdId, activeSessionId);
            rfidDBManager.close();
        }
        return wristbandInfo;
    }

    public int insertDataInLocalDB(String jsonArray, String activeSessionId)
    {
        int numRows = 0;
        // A null session id skips the insert and reports 0 rows.
        if (activeSessionId != null)
        {
            RFIDDBManager rfidDBManager = new RFIDDBManager(mContext, activeSessionId);
            numRows = rfidDBManager.insertTagData(jsonArray, activeSessionId);
            rfidDBManager.close();
        }
        return numRows;
    }
}
