/*
 * Groups identical ProductItems into one line with a count, holding its own copy of the item and
 * the running subtotal, tax and total. A summary is started from one item, copied from another
 * summary, or read back from the XML that toXMLString writes. addItemToSummary and
 * removeItemFromSummary change the count only when the given item equals the held one, then set
 * total to subTotal plus tax. setCount and calcTotal recompute all three sums from the count, the
 * sale price and the tax rate.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class ProductItemSummary {
    private int                 count = 0;
    private double               total = 0.0;
    private double               tax = 0.0;
    private double               subTotal = 0.0;
    private ProductItem         pi = null;
    private FCSLogger           logger = null;

    /**
     * For example, one REGULARPRICE item at sale price 4.00 and rate 8 gives tax 0.32, subTotal
     * 4.00 and total 4.32. Items in other states start with tax 0.
     */
    public ProductItemSummary (ProductItem prodItem) {
        logger = FCSLogger.getInstance();

        // A copy, so later changes to the caller's item do not alter this summary.
        pi = new ProductItem(prodItem);
        count = 1;
        
        double tax = 0;
        
        if (prodItem.getState() == ProductItem.REGULARPRICE || prodItem.getState() == ProductItem.EMPLOYEEDISCOUNT ) {
            tax = prodItem.getSalePrice() * (prodItem.getTaxRate()/100.00);
        }
        
        this.tax  = tax;
        subTotal = prodItem.getSalePrice();
        total = subTotal + this.tax;
    }

    public ProductItemSummary (ProductItemSummary prodItemSum) {
        logger = FCSLogger.getInstance();

                // The held item is copied too. total is rebuilt from subTotal and tax rather than
                // read.
                pi = new ProductItem(prodItemSum.pi);
                count = prodItemSum.count;
                tax = prodItemSum.tax;
        subTotal = prodItemSum.subTotal;
                total = subTotal + tax;
    }
    
    /**
     * Reads the stored sums as they are, without recomputing them. A missing or non-numeric tag
     * throws, is logged, and leaves that field and every later one at its default. A null string
     * leaves count 0 and no item.
     */
    public ProductItemSummary (String xmlString) {
        try {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            
            XMLParser           parser = XMLParser.getInstance();
            String              summaryData = xmlString;
            
            if (summaryData != null) {
                String          itemCount = parser.getTagValue("ItemCount", summaryData, true);
                 count = Integer.valueOf(itemCount).intValue();
                 subTotal = Double.valueOf(parser.getTagValue("SubTotal", summaryData, true));
                 String          itemTotal = parser.getTagValue("Total", summaryData, true);
                 total = Double.valueOf(itemTotal);
                 String          itemTax = parser.getTagValue("Tax", summaryData, true);
                 tax = Double.valueOf(itemTax);
                 String          prodItem = parser.getTagValue("ProductItem", summaryData, true);
                 pi = new ProductItem(prodItem);
            }
        } catch (Exception e) {
            logger.exception(null, e);
        }
    }

    public ProductItem getProductItem () {
        return (pi);
    }

    public int getCount () {
        return (count);
    }
    
    /**
     * Recalculates subtotal, tax and total at once, so a count of zero zeroes all three.
     */
    public void setCount (int vCount) {
        count = vCount;   
        calcTotal();
    }

    public double getSubTotal () {
        return(subTotal);
    }
    
    public double getTotal () {
        return (total);
    }
    
    public double getTax () {
        return (tax);
    }
    
    public String getDescription () {
        // For example, count 3 and description Soda give "(3) Soda".
        return ("(" + count + ") "  +pi.getDescription());
    }
    
    /**
     * The tax on one unit at this rate; COMP and SPILL units are untaxed.
     */
    private double unitTax(double taxRate) {
        if (pi.getState() == ProductItem.COMP || pi.getState() == ProductItem.SPILL) {
            return 0;
        }
        return pi.getSalePrice() * (taxRate/100.00);
    }

    /**
     * Recomputes tax for every state but COMP and SPILL, which the first constructor also leaves
     * untaxed. Example: count 3, sale 2.00, rate 5 gives subTotal 6.00, tax 0.30, total 6.30.
     */
    public double calcTotal () {
        try {
            logger.method_entry_trace();
            
            this.tax = count * unitTax(pi.getTaxRate());
            subTotal = count * pi.getSalePrice();
                        
            total = subTotal + this.tax;
            
            
        } catch (Exception e) {
            logger.exception(null, e);
        }
        return(total);
    }

    public void addItemToSummary (ProductItem pItem) {
        try {
            // Adds one unit's sale price and tax to the running sums rather than recomputing them.
            // A non-matching item changes no sum, but total is still reset to subTotal plus tax.
            if (pi.equals(pItem) == true) {
                count++;
                
                this.tax += unitTax(pi.getTaxRate());
                this.subTotal += pi.getSalePrice();
            }
            
            total = subTotal + tax;
        } catch (Exception e) {
            logger.exception(null, e);
        }
    }

    public void removeItemFromSummary (ProductItem pItem) {
        try {
            logger.method_entry_trace();
            
            if (pi.equals(pItem) == true) {
                count--;
                
                // Count never goes below zero, so removing from an empty summary keeps every sum
                // at zero.
                if (count < 0) {
                    count = 0;
                }
                
                // Recomputed from the new count using the passed item's tax rate, which equals the
                // held one whenever equals passed.
                this.tax = count * unitTax(pItem.getTaxRate());
                this.subTotal = count * pi.getSalePrice();
            }
            
            total = subTotal + tax;
        } catch (Exception e) {
            logger.exception(null, e);
        }
    }

    public boolean equals (ProductItemSummary piSum) {
        boolean result = false;
        
        try {
            logger.method_entry_trace();
            
            // Equality rests only on the held items, not on counts or totals.
            if (piSum.pi.equals(this.pi)) {
                result = true;
            }
        } catch (Exception e) {
            logger.exception(null, e);
        }
        
        return(result);
    }
    public String toXMLString () {
        String          summaryString = null;
        
        try {
            logger.method_entry_trace();            
            String countXml = "<ItemCount>" + count + "</ItemCount>\n";
            String subTotalXml = "<SubTotal>" + subTotal + "</SubTotal>\n";
            String totalXml = "<Total>" + total + "</Total>\n";
            String taxXml = "<Tax>" + tax + "</Tax>\n";
            
            // Uses the tags the XML constructor reads, with the item's own XML nested inside.
            summaryString = "<ProductItemSummary>\n" + countXml + subTotalXml + totalXml + taxXml + pi.toXMLString() + "\n</ProductItemSummary>\n";
        } catch (Exception e) {
            logger.exception(null, e);
        }
        
        return (summaryString);
    }
}
