package com.garbevia.bestring.daos;

import android.content.Context;
import android.text.TextUtils;

import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.sqlitedatabase.CreditCardDBManager;

/**
 * Opens a CreditCardDBManager for each call and closes it before returning.
 */
public class CCInfoManager
{
    private Context mContext;

    public CCInfoManager(Context context)
    {
        mContext = context;
    }

    public CreditCardInfo getCreditCardInfo(String cardBin, String cardType)
    {
        CreditCardInfo ccInfo = null;
        // An empty or null BIN skips the lookup and returns null.
        if (!TextUtils.isEmpty(cardBin))
        {
            CreditCardDBManager ccDBManager = new CreditCardDBManager(mContext, cardType);
            ccInfo = ccDBManager.getCCInfo(cardBin, cardType);
            ccDBManager.close();
        }
        return ccInfo;
    }

    public int insertDataInLocalDB(String jsonArray, String cardType)
    {
        int numRows = 0;
        // A null card type skips the insert and reports 0 rows.
        if (cardType != null)
        {
            CreditCardDBManager ccDBManager = new CreditCardDBManager(mContext, cardType);
            numRows = ccDBManager.insertCCData(jsonArray, cardType);
            ccDBManager.close();
        }
        return numRows;
    }
}
