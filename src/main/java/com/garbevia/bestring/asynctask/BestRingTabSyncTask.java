/*
 * Waits seven seconds on a background thread and then, back on the UI thread, tells the listener
 * that the tabs are synced. The execute arguments and the Long result are not used. setListener
 * must be called before execute for the callback to reach anyone.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.interfaces.BestRingTabSyncTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;

public class BestRingTabSyncTask  extends AsyncTask<String,Integer,Long>
{

    private FCSLogger logger = null;

    private Context taskContext = null;

    private String message = null;

    private Boolean syncing = false;

    private BestRingTabSyncTaskListener listener = null;

    public BestRingTabSyncTask()
    {
        logger = FCSLogger.getInstance();
    }

    public void setListener(BestRingTabSyncTaskListener listener)
    {
        this.listener = listener;
    }

    public Boolean isSyncing()
    {
        return syncing;
    }

    /***********************************************************************************************
     *
     * Runs in background thread
     *
     * @param stringParam
     * @return Long
     */
    @Override
    protected Long doInBackground(String ... stringParam)
    {
        Long result = 0L;
        try
        {
            logger.method_entry_trace();
            // The 7000 ms sleep is the whole background step; an interruption is caught and
            // logged, and 0 is still returned.
            Thread.sleep(7000L);
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
        return result;
    }


    /**
     * Runs on UI Thread
     * @param result
     */
    @Override
    protected void onPostExecute(Long result)
    {
        try
        {
            logger.method_entry_trace();
            // Without a listener the completion is only traced.
            if (listener != null)
            {
                listener.bestRingTabsSynced();
            }
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
    }


}
