package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

public class ProductCategory {
    private String categoryName = null;
    private ArrayList<CategoryPage> categoryPages = null;
    private int currentPage;
    
    /**
     * Parsing happens in the constructor, so a category with unknown items still builds; each
     * unknown item only raises an alert and a log entry.
     */
    public ProductCategory(String xmlString, ClientProducts cProds, Context context) {
        parseFromXML(xmlString, cProds, context);
    }
    
    public String getName () {
        return (categoryName);
    }
    
    public void setName (String newName) {
        categoryName = new String(newName);
    }
    
    public ArrayList<CategoryPage> getPages () {
        return (categoryPages);
    }
    
    /**
     * Creates the list lazily because parseFromXML leaves it null when the XML has no CategoryPage
     * tags.
     */
    public void addPage (CategoryPage cp) {
        if (categoryPages == null) {
            categoryPages = new ArrayList<CategoryPage>();
        }
        categoryPages.add(cp);
    }
    
    /**
     * Reads the category name and its pages from the XML. Each category item is
     * looked up in cProds and a copy of the matching product item is added to the page.
     * @param xmlDataString
     * @param cProds
     * @param context
     */
    private void parseFromXML(String xmlDataString, ClientProducts cProds, Context context) {
        XMLParser           parser = XMLParser.getInstance();
        FCSLogger           logger = FCSLogger.getInstance();
        
        categoryName = parser.getTagValue("CategoryName", xmlDataString, true);
        
        ArrayList<String>   pageStrings = parser.getTagValues("CategoryPage", xmlDataString, true);
        
        // The list stays null when there are no pages, and the loop below then has nothing to
        // iterate.
        if ((pageStrings != null) && pageStrings.size() > 0) {
            categoryPages = new ArrayList<CategoryPage>();
        } else {
            pageStrings = new ArrayList<String>();
        }       
        
        for (String page : pageStrings) {
            CategoryPage cp = new CategoryPage();
            cp.setName(parser.getTagValue("PageName", page, true));
            ArrayList<String> categoryItems = parser.getTagValues("CategoryItem", page, true);
            // A page with no CategoryItem tags is kept with no items.
            if (categoryItems == null) {
                categoryItems = new ArrayList<String>();
            }
            // Items missing from cProds are skipped, so a page can hold fewer items than its XML
            // lists.
            for (String catItem : categoryItems) {
                ProductItem             pi = cProds.getItem(catItem);
                if (pi != null) {
                    // Each page gets its own copy, so changing an item's state on one page leaves
                    // the catalog entry and other pages untouched.
                    cp.addItem(pi.copy());
                } else {
                    GeneralUtilities.showOKAlert(context, "Category Item '" + catItem +"' has no matching Product Item", "Category '" + categoryName + "' has errors on page '" + cp.getName() + "'");
                    logger.error(null, "Category '" + categoryName + "' has errors. Category Item " + catItem + " has no matching ProductItem. Page " + cp.getName());
                }
            }
            // The check runs once the page's items are added, so a full page alerts once.
            if (cp.getItems() != null && cp.getItems().size() > 24) {
                GeneralUtilities.showOKAlert(context, "Category Page '" + cp.getName() + "' has more items than fits on a page.", "Category '" + categoryName + "' has errors.");
                logger.error(null, "Category Page " + cp.getName() + " has more items than fits on a page.");
            }
            categoryPages.add(cp);
        }       
    }
    
    public int getCurrentPage () {
        return (currentPage);
    }
    
    public void nextPage () {
        // Stops at the last index, for example 2 with three pages; with no pages currentPage stays
        // at 0.
        if ((categoryPages != null) && (currentPage < (categoryPages.size() - 1))) {
            currentPage++;
        }
    }
    
    public void previousPage () {
        if (currentPage > 0) {
            currentPage--;
        }
    }
    
}
