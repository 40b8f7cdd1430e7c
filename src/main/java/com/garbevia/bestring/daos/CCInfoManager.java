/*
 * Wraps CreditCardDBManager for card lookups and bulk inserts, with the table named on every call.
 * Each method opens a new manager on the stored context, makes one call and closes it before
 * returning.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.text.TextUtils;

import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.sqlitedatabase.CreditCardDBManager;

public class CCInfoManager
{
    private Context mContext;

    public CCInfoManager(Context context)
    {
        mContext = context;
    }

    public CreditCardInfo getCreditCardInfo(String ccId, String tableName)
    {
        CreditCardInfo ccInfo = null;
        // An empty or null card id skips the lookup and returns null.
        if (!TextUtils.isEmpty(ccId))
        {
            CreditCardDBManager ccDBManager = new CreditCardDBManager(mContext, tableName);
            ccInfo = ccDBManager.getCCInfo(ccId, tableName);
            // Closed right after the single call; if getCCInfo throws, close is skipped and the
            // exception reaches the caller.
            ccDBManager.close();
        }
        return ccInfo;
    }

    public int insertDataInLocalDB(String jsonArray, String tableName)
    {
        int numRows = 0;
        // A null table name skips the insert and reports 0 rows.
        if (tableName != null)
        {
            CreditCardDBManager ccDBManager = new CreditCardDBManager(mContext, tableName);
            numRows = ccDBManager.insertCCData(jsonArray, tableName);
            ccDBManager.close();
        }
        return numRows;
    }
}
