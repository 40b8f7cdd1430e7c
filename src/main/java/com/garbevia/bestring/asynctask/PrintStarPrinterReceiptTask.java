/*
 * Runs one Star printer job off the UI thread, either opening the cash drawer or printing a
 * transaction receipt, chosen by the first argument given to execute. The constructors fix the
 * printer address and client products. The long constructor also fixes the transaction, image and
 * copy counts, while the short one leaves them null or 0, so only the long one supplies what the
 * print branch passes on. doInBackground produces a status word or an exception message, and
 * onPostExecute hands the listener the task name joined to that status.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

/***************************************************************************************************
 *
 * Print Receipt / Open Cash Drawer Task
 *
 * Prints a receipt on, or opens the cash drawer attached to, the specified Star receipt printer.
 *
 */
public class PrintStarPrinterReceiptTask extends AsyncTask<String,Integer,String>
{
    private Context context = null;

    private BestRingTransaction brt = null;

    private String commandType="Line";

    /**
     * Set from the first execute argument and reused in onPostExecute as the prefix of the
     * reported result.
     */
    String task = null;

    private String printerIPAddress = null;

    int customerCopies = 0;

    int merchantCopies = 0;

    private Bitmap image = null;

    private PrintStarPrinterReceiptTaskListener listener = null;

    private ClientProducts mClientProducts;

    /***********************************************************************************************
     * CTOR
     */
    public PrintStarPrinterReceiptTask(Context context,
                                       String printerIPAddress,
                                       Bitmap image,
                                       BestRingTransaction brt,
                                       ClientProducts clientProducts)
    {
        this.context = context;
        this.printerIPAddress = printerIPAddress;
        this.image = image;
        this.brt = brt;
        // The copy counts are read here, so brt must be non-null with this constructor or it
        // throws.
        this.customerCopies = brt.getCustomerReceiptCopies();
        this.merchantCopies = brt.getMerchantReceiptCopies();
        mClientProducts = clientProducts;
    }

    /**
     * Leaves brt and image null and both copy counts at 0.
     */
    public PrintStarPrinterReceiptTask(Context context, String printerIPAddress,  ClientProducts clientProducts)
    {
        this.context = context;
        this.printerIPAddress = printerIPAddress;
        mClientProducts = clientProducts;
    }

    public void setListener(PrintStarPrinterReceiptTaskListener listener)
    {
        this.listener = listener;
    }

    /***********************************************************************************************
     * doInBackground
     */
    @Override
    protected String doInBackground(String ...taskNames)
    {
        // At least one task name must be given; an empty argument list throws here, before the
        // try.
        this.task = taskNames[0];
        String result = null;
        try
        {
            // SUCCESS is set before any work, so a task name matching neither constant does
            // nothing and still reports SUCCESS.
            result = "SUCCESS";
            if (!isCancelled())
            {
                if (task.equals(StarPrinterUtilities.OPEN_CASH_DRAWER_TASK))
                {
                    StarPrinterUtilities.openCashDrawer(context, printerIPAddress, "");
                }
                else if (task.equals(StarPrinterUtilities.PRINT_TASK))
                {
                    StarPrinterUtilities.printReceipt(this.brt, context,
                                                      printerIPAddress,
                                                      "",
                                                      image,
                                                      customerCopies,
                                                      merchantCopies,
                                                      mClientProducts);
                }
            }
            // Checked again after the work, so a cancel request seen at either check turns the
            // status into CANCEL.
            if (isCancelled())
            {
                result = "CANCEL";
            }

        }
        catch (Exception exception)
        {
            // Any failure replaces the status with the exception's message text.
            result =  exception.getMessage();
        }
        return result;
    }


    @Override
    protected void onPostExecute(final String taskResult)
    {
        if (listener != null)
        {
            // For example, a successful print run reports the value of PRINT_TASK followed by
            // _SUCCESS.
            listener.printReceiptComplete(task + "_" + taskResult);
        }
    }
}
