/*
 * Keeps a customer's bar tab: the encrypted payment data that identifies the card holder and the
 * product items charged to it. Items arrive from the shared ShoppingCart or one at a time. Every
 * change goes through notifyListeners, which first rewrites the whole tab as encrypted XML to a
 * per-client file and then tells each ShoppingCartListener. The file name comes from the payment
 * data's last name and last four digits, and the folder from the injected LoginInfo's client name,
 * so both must be set before items are added; otherwise the write fails and is only logged. The
 * XML constructor restores a tab without writing anything, and wipeout clears the tab and deletes
 * its file.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.inject.Inject;

/***************************************************************************************************
 *
 * BarTab
 *
 *
 */
public class BarTab
{
    /**
     * Used to find the app's file area when writing or deleting the tab file.
     */
    private Context context = null;

    /**
     * Null until the first item is added or restored, so getItems can return null.
     */
    private ArrayList<ProductItem> tabItems = null;

    private EncryptedPaymentData epd = null;

    private FCSLogger logger = null;

    /**
     * Listeners are compared by identity in removeListener; the same listener added twice is
     * notified twice.
     */
    private ArrayList<ShoppingCartListener> listeners = null;

    /**
     * Filled by the app's object graph in both constructors; writeTabToDisk and wipeout read its
     * client name for the folder.
     */
    @Inject
    LoginInfo loginInfo;

    /***********************************************************************************************
     * BarTab
     */
    public BarTab(EncryptedPaymentData epData, Context context)
    {
        ((BestRingApp) (context.getApplicationContext())).inject(this);
        logger = FCSLogger.getInstance();
        this.context = context;
        epd = epData;
        // Moves the current cart into the tab straight away, and each item triggers a disk write,
        // which needs the loginInfo injected above.
        addCartToTab();
    }

    /***********************************************************************************************
     * BarTab
     */
    public BarTab(String xmlString, Context context)
    {
        ((BestRingApp) (context.getApplicationContext())).inject(this);
        logger = FCSLogger.getInstance();
        try
        {
            logger.method_entry_trace();
            this.context = context;
            XMLParser parser = XMLParser.getInstance();

            // Each layer is the text inside its tag: BarTab first, then EncryptedPaymentData and
            // TabItems inside it.
            String tabData = parser.getTagValue("BarTab",xmlString,true);
            if (tabData != null)
            {
                String paymentData = parser.getTagValue("EncryptedPaymentData", tabData, true);
                // Without payment data, epd stays null and later disk writes fail and are logged
                // until setEncryptedPaymentData supplies it.
                if (paymentData != null)
                {
                    epd = new EncryptedPaymentData();
                    epd.parseFromXMLString(paymentData);
                }
                String tabItemsString = parser.getTagValue("TabItems", tabData, true);

                // No ProductItem entries leaves tabItems null rather than empty, the same as a new
                // tab with no items.
                ArrayList<String> xmlTabItems = parser.getTagValues("ProductItem",tabItemsString, true);
                if (xmlTabItems != null)
                {
                    if (xmlTabItems.size() > 0)
                    {
                        tabItems = new ArrayList<>();
                        for (String itemString : xmlTabItems)
                        {
                            // Items go straight into the list, so restoring a tab neither writes
                            // the file nor notifies listeners.
                            ProductItem pi = new ProductItem(itemString);
                            tabItems.add(pi);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A parse error partway through keeps whatever payment data and items were read before
            // it.
            logger.exception(null, e);
        }
    }

    public void setEncryptedPaymentData(EncryptedPaymentData epData)
    {
        // Does not write the tab; the next change writes it under a file name built from the new
        // data.
        epd = epData;
    }

    /***********************************************************************************************
     *
     */
    public String getTabName()
    {
        String name = null;
        try
        {
            // For example, last name Doe and first name Jo give "Doe, Jo"; with epd null this
            // throws, is logged, and null is returned.
            name = epd.getLastName() + ", " + epd.getFirstName();
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
        return name;
    }

    /***********************************************************************************************
     *
     */
    public String getTabID()
    {
        String tabID = null;
        try
        {
            // Same as the tab name plus a space, a tab character and the last four digits, e.g.
            // Doe, Jo then 1234.
            tabID = epd.getLastName() + ", " +
                    epd.getFirstName() + " \t" +
                    epd.getLastFour();
        }
        catch (Exception exception)
        {
            logger.exception(null, exception);
        }
        return tabID;
    }

    /***********************************************************************************************
     *
     */
    public String getTabCardType()
    {
        String cardType = null;
        try
        {
           // Null when epd is null, because the exception is caught and logged.
           cardType = epd.getCardType();

        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
        return cardType;
    }

    /***********************************************************************************************
     *
     *
     *
     */
    public EncryptedPaymentData getEncryptedPaymentData()
    {
        return epd;
    }

    /***********************************************************************************************
     *
     *
     */
    public void addCartToTab()
    {
        try
        {
            logger.method_entry_trace();
            // ShoppingCart is a shared singleton; its items are moved into this tab and the cart
            // is then emptied.
            ShoppingCart cart = ShoppingCart.getInstance();
            ArrayList<ProductItem> pList = cart.getItems();

            for (ProductItem pi : pList)
            {
                // Each addToTab rewrites the whole file and notifies listeners, so a cart of 3
                // items writes the file 3 times.
                addToTab(pi);
            }
            // Emptying comes last, so if an add throws, the cart keeps all its items while the tab
            // already holds the earlier ones.
            cart.emptyCart();
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }

    /***********************************************************************************************
     *
     */
    public void addToTab(ProductItem newItem)
    {
        if (tabItems == null)
        {
            // if this is the first product item, lazy init the list
            tabItems = new ArrayList<>();
        }
        // Duplicates are kept as separate entries; they are merged only for display in
        // getShoppingCartRecords.
        tabItems.add(newItem);

        notifyListeners();
    }

    /***********************************************************************************************
     *
     * Receives a ProductItem as defined in the tab list.
     *
     * The "comparison" used to determine the removal index is based on the equivalency of
     *
     * <ul>
     *     <li>description</li>
     *     <li>regular price</li>
     *     <li>sale price</li>
     *     <li>product state</li>
     * </ul>
     */
    public void removeFromTab(ProductItem item)
    {
        // Removes only the first matching entry in list order. On an empty list the first get
        // throws, which is caught and logged, so nothing is removed.
        try
        {
            if ((item != null) && (tabItems != null))
            {
                Boolean done = false;
                Boolean removedSomething = false;
                int i = 0;
                while (!done)
                {
                    ProductItem pi = tabItems.get(i);
                    // Prices must be exactly equal under ==, and a null description on either item
                    // throws and is logged.
                    if ((pi.getDescription().compareTo(item.getDescription()) == 0) &&
                            pi.getRegularPrice() == item.getRegularPrice() &&
                            pi.getSalePrice() == item.getSalePrice() &&
                            pi.getState() == item.getState())
                    {
                        tabItems.remove(i);
                        done = true;
                        removedSomething = done;
                    }
                    i++;
                    if (i >= tabItems.size())
                    {
                        done = true;
                    }
                }
                // The file write and listener calls happen only when an entry was actually
                // removed.
                if (removedSomething)
                {
                    notifyListeners();
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }

    /***********************************************************************************************
     *
     */
    public void emptyTab()
    {
        if (tabItems != null)
        {
            // Clearing an existing list writes a tab with no items and notifies listeners; a tab
            // that never had items does neither.
            tabItems.clear();
            notifyListeners();
        }
    }

    /***********************************************************************************************
     *
     */
    public ArrayList<ProductItem> getItems()
    {
        // This is the live list, so changing it directly skips the disk write and the listener
        // calls.
        return tabItems;
    }

    public String getTabSummary()
    {
        // Shown when the tab has never had items.
        String summary = "0 Item(s),  $0.00";
        try
        {
            if (tabItems != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(tabItems.size() + " Item(s), ");
                sb.append(" $");
                double total = 0.0;
                for (ProductItem pi : tabItems)
                {
                    // Only sale prices are summed; e.g. items at 4.50 and 6.00 give "2 Item(s),
                    // $10.50", and 1234.5 would print as 1,234.50.
                    total = total + pi.getSalePrice();
                }
                NumberFormat formatter = new DecimalFormat("##,##0.00");
                sb.append(formatter.format(total));
                summary = new String(sb.toString());
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
        return (summary);
    }

    /***********************************************************************************************
     *
     */
    public ArrayList<ShoppingCartRecord> getShoppingCartRecords()
    {
        // Returns null, not an empty list, when the tab has no items.
        ArrayList<ShoppingCartRecord> scrList = null;
        ArrayList<ProductItemSummary> piSummaryList = null;
        try
        {
            if (tabItems != null)
            {
                if (tabItems.size() > 0)
                {
                    // summarize the items in the cart
                    for (ProductItem item : tabItems)
                    {
                        // Items are grouped by description and state only, so the same description
                        // at two prices shares one summary.
                        ProductItemSummary itemSummary = getItemSummary(item, piSummaryList);
                        if (itemSummary != null)
                        {
                            itemSummary.addItemToSummary(item);
                        }
                        else
                        {
                            itemSummary = new ProductItemSummary(item);
                            if (piSummaryList == null)
                            {
                                // lazy init the item summary list
                                piSummaryList = new ArrayList<>();
                            }
                            piSummaryList.add(itemSummary);
                        }
                    }
                    // One record per group, in the order each group first appeared in the tab.
                    scrList = new ArrayList<ShoppingCartRecord>();
                    String totalString = null;

                    NumberFormat formatter = new DecimalFormat("##,##0.00");
                    for (ProductItemSummary pis: piSummaryList)
                    {
                        // Comp and spill groups always show $0.00; employee discount and every
                        // other state show the group's total.
                        switch(pis.getProductItem().getState())
                        {
                            case ProductItem.COMP:
                                totalString = "COMP $" + formatter.format(0.0) + " ";
                                break;
                            case ProductItem.EMPLOYEEDISCOUNT:
                                totalString = "Employee Discount $" + formatter.format(pis.getTotal()) + " ";
                                break;
                            case ProductItem.SPILL:
                                totalString = "SPILL $" + formatter.format(0.0) + " ";
                                break;
                            default:
                                totalString = "Regular Price $" + formatter.format(pis.getTotal()) + " ";
                                break;
                        }

                        // For example, three entries with one description in the same state give
                        // "(3) " followed by the description.
                        ShoppingCartRecord scr = new ShoppingCartRecord( "(" + pis.getCount() + ") " + pis.getProductItem().getDescription(),
                                totalString, pis.getProductItem());
                        scrList.add(scr);
                    }
                    piSummaryList.clear();
                    piSummaryList = null;
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
        return (scrList);
    }

    /***********************************************************************************************
     *
     */
    public void addListener(ShoppingCartListener newListener)
    {
        if (listeners == null)
        {
            // lazy init the listener list
            listeners = new ArrayList<>();
        }
        listeners.add(newListener);
    }


    /***********************************************************************************************
     *
     * Tests for the existence of a listener.  If it exits, it is removed
     *
     */
    public void removeListener(ShoppingCartListener existingListener)
    {
        // Removes only the first entry that is the same reference; equals is not consulted.
        if (existingListener != null && listeners != null && !listeners.isEmpty())
        {
            boolean done = false;
            int i = 0;
            while (! done)
            {
                ShoppingCartListener scl = listeners.get(i);
                if (scl == existingListener)
                {
                    listeners.remove(i);
                    done = true;
                }
                i++;
                if (i >= listeners.size())
                {
                    done = true;
                }
            }
        }
    }

    /***********************************************************************************************
     *
     * <BarTab>
     * <EncryptedPaymentData>
     * .
     *
     * </EncryptedPaymentData>
     * <TabItems>
     * <ProductItem>
     * ...
     * </ProductItem>
     * <ProductItem>
     * ...
     * </ProductItem>
     * </TabItems>
     * </BarTab>
     */
    public String toXMLString()
    {
        String xmlString = null;
        try
        {
            logger.method_entry_trace();
            StringBuilder sb = new StringBuilder();
            sb.append("<BarTab>\n");
            // Payment data comes first when present, then each item in list order; with tabItems
            // null the loop throws, the error is logged, and null is returned.
            if (epd != null)
            {
                sb.append(epd.toXMLString() + "\n");
            }
            sb.append("<TabItems>\n");
            for (ProductItem pi : tabItems)
            {
                sb.append(pi.toXMLString() + "\n");
            }
            sb.append("</TabItems>\n");
            sb.append("</BarTab>\n\n");
            xmlString = sb.toString();
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
        return (xmlString);
    }

    /***********************************************************************************************
     *
     *
     */
    public void wipeout()
    {
        try
        {
            logger.method_entry_trace();
            // emptyTab runs first, so the cleared tab is written and listeners are told before the
            // file is deleted.
            emptyTab();
            // Must match the name writeTabToDisk builds; e.g. last name Doe and last four 1234
            // give Doe_1234_tab.txt.
            String tabFileName = epd.getLastName() + "_" + epd.getLastFour() + "_" + "tab.txt";
            // Client folder is the client name in lower case with spaces turned to underscores,
            // e.g. "Main Bar" gives main_bar.
            String clientSubdir = loginInfo.getClientName().toLowerCase().replaceAll(" ","_");
            File clientFolder = context.getFileStreamPath(clientSubdir);
            File tabFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);
            tabFile.getCanonicalFile().delete();
            // With epd cleared, later changes cannot build a file name, so their writes fail and
            // are logged.
            epd = null;

        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
    }

    /***********************************************************************************************
     *
     */
    private void notifyListeners()
    {
        // every time the tab is modified, write it to disk.
        writeTabToDisk();
        // Listeners are told only after the write attempt, and are told even if that write failed.
        if (listeners != null)
        {
            for (ShoppingCartListener scl : listeners)
            {
                scl.cartModified();
            }
        }
    }

    /***********************************************************************************************
     *
     * ProductItemSummary
     *
     */
    private ProductItemSummary getItemSummary(ProductItem item, ArrayList<ProductItemSummary> piList)
    {
        ProductItemSummary itemSummary = null;
        try
        {
            if (piList != null)
            {
                if (piList.size() > 0)
                {
                    boolean done = false;
                    int i = 0;

                    while (!done)
                    {
                        // Returns the first summary with the same description and state; returns
                        // null when none matches or the list is null or empty.
                        ProductItemSummary pis = piList.get(i);
                        if (pis.getProductItem().getDescription().compareTo(item.getDescription()) == 0 &&
                                pis.getProductItem().getState() == item.getState())
                        {
                            itemSummary = pis;
                            done = true;
                        }
                        i++;
                        if (i >= piList.size())
                        {
                            done = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
        return itemSummary;
    }

    /**
     * Persists the tab to disk, encrypting it in the process.
     *
     */
    private void writeTabToDisk()
    {
        try
        {
            logger.method_entry_trace();

            String tabXmlString = toXMLString();
            EncryptionUtilities eu = new EncryptionUtilities();
            // The XML is encoded as UTF-8, encrypted, and turned into a string by
            // byteArrayToString before it is written.
            byte[] encryptedTab = eu.encrypt(tabXmlString.getBytes("UTF8"), 3);
            String encryptedTabString = GeneralUtilities.byteArrayToString(encryptedTab);

            String clientSubdir = loginInfo.getClientName().toLowerCase().replaceAll(" ", "_");
            String tabFileName = epd.getLastName() + "_" + epd.getLastFour() + "_" + "tab.txt";

            // getFileStreamPath resolves the folder name under the app's private files directory.
            File clientFolder = context.getFileStreamPath(clientSubdir);
            if (!clientFolder.exists())
            {
                // Make the directory if it does not exist
                clientFolder.mkdir();
            }
            File tabFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);
            // Opened without append, so each write replaces the previous tab file in full.
            FileOutputStream fos = new FileOutputStream(tabFile, false); // don't append
            byte[] transBytes = (new String(encryptedTabString).getBytes("UTF8"));
            fos.write(transBytes);
            fos.flush();
            fos.close();
        }
        catch (Exception exception)
        {
            logger.exception(null, exception);
        }
    }
}
