/*
 * Discovers Star printers off the UI thread and hands the results to a listener on the UI thread.
 * doInBackground asks StarIOPort to search using the string given to execute. It turns each found
 * port into a ReceiptPrinter, querying the status of each printer that has a MAC address on the
 * same background thread, and stores them in printerList. onPostExecute then passes that list to
 * the listener. The Long result is always null and carries nothing.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************************************
 *
 * Search For Star Printers Task
 *
 */
public class SearchStarPrintersTask extends AsyncTask<String,Integer,Long>
{
    /**
     * Rebuilt on each run and read by onPostExecute; it stays empty if the search itself throws
     * and is partial if a later port fails.
     */
    private ArrayList<ReceiptPrinter> printerList = null;

    private SearchStarPrintersTaskListener listener = null;

    private Context context = null;

    private FCSLogger logger = null;

    /***********************************************************************************************
     * CTOR
     */
    public SearchStarPrintersTask(Context context)
    {
        this.context = context;
        logger = FCSLogger.getInstance();
        logger.method_entry_trace();
    }

    public void setListener(SearchStarPrintersTaskListener listener)
    {
        this.listener = listener;
    }

    public String getPrinterStatus(String printerIPAdress)
    {
       return StarPrinterUtilities.CheckStatus(context,printerIPAdress, "", true);
    }
    /***********************************************************************************************
     * doInBackground
     */
    @Override
    protected Long doInBackground(String ...stringParam)
    {
        // The first execute argument goes straight to StarIOPort.searchPrinter; with no argument
        // this throws before the try.
        String searchString = stringParam[0];
        Long result = null;
        List<PortInfo> TCPPortList;
        ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
        printerList = new ArrayList<ReceiptPrinter>();
        try
        {
            logger.method_entry_trace();

            TCPPortList = StarIOPort.searchPrinter(searchString);
            for (PortInfo portInfo : TCPPortList)
            {
                arrayDiscovery.add(portInfo);
            }
            printerList = new ArrayList<ReceiptPrinter>();
            for (PortInfo discovery: arrayDiscovery)
            {
                ReceiptPrinter printer = new ReceiptPrinter();
                // A port with an empty MAC address still yields a ReceiptPrinter, but one with no
                // address, model or status set.
                if(!discovery.getMacAddress().equals(""))
                {
                    printer.setPrinterMacAddress(discovery.getMacAddress());
                    printer.setIpAddress(discovery.getPortName());
                    if (!(discovery.getModelName().equals("")))
                    {
                        printer.setPrinterModel(discovery.getModelName());
                    }
                    // Status is looked up by port name, one query per addressed printer, before
                    // the list is handed over.
                    printer.setPrinterStatus(getPrinterStatus(discovery.getPortName()));
                }
                // add the printer to the list regardless.
                printerList.add(printer);
            }
        }
        catch (Exception exception)
        {
            logger.exception(null, exception);
        }
        return result;
    }


    @Override
    protected void onPostExecute(Long resultLong)
    {
        try
        {
            logger.method_entry_trace();
            if (listener != null)
            {
                // The list goes out even after a failed search, so the listener gets an empty or
                // partial list rather than null.
                listener.searchPrintersComplete(printerList);
            }
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
    }


}
