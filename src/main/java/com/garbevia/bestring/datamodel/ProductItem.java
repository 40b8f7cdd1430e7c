/*
 * Models one sold item: its description, type, SKU, regular and sale prices, employee and tab
 * discounts, tax rate and a state code recording how it was charged. Items are built from XML by
 * the two string constructors, from another item by the copy constructor or copy, or through
 * setters. They go back out through toXMLString, which writes the tags those constructors read.
 * Comp, Spill, Void, Discount and tabDiscount only move an item out of REGULARPRICE and rewrite
 * salePrice as they do so, while Walked applies from any state. The employee discount is held as a
 * fraction, the tab discount as a percent, and the tax rate is divided by 100 where
 * ProductItemSummary applies it.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.text.DecimalFormat;

public class ProductItem {
     /**
      * State codes. setState accepts COMP through WALKED (0 to 8).
      */
     public final static int        COMP = 0;
     public final static int        EMPLOYEEDISCOUNT = 1;
     public final static int        SPILL = 2;
     public final static int        TABDISCOUNT = 3;
     public final static int        VOID = 4;
     public final static int        REGULARPRICE = 5;
     public final static int        DECLINED = 6;
     public final static int        ERROR = 7;
     public final static int        WALKED = 8;
     
     private String         description = null;
     private String         type = null;
     /**
      * -1.0 means no price has been read yet. The XML constructors replace it with the value of
      * ItemPrice.
      */
     private double         regularPrice = -1.0D;
     /**
      * -1.0 means there was no ItemSalePrice tag, and the XML constructors then copy regularPrice
      * into it. Comp and Spill make it negative.
      */
     private double         salePrice = -1.0D;
     /**
      * A fraction, not a percent. Discount multiplies regularPrice by it directly, so 0.2 takes
      * 20% off.
      */
     private double         employeeDiscountPercentage = 0.0D;
     /**
      * A percent. tabDiscount divides it by 100 first, so 15 takes 15% off.
      */
     private double         tabDiscountPercentage = 0.0D;
     private long           sku = 0;
     /**
      * Starts at REGULARPRICE, the only state from which Comp, Spill, Void, Discount and
      * tabDiscount move an item.
      */
     private int            state = REGULARPRICE;
     private double         taxRate = 0.0;
     private XMLParser      xmlParser = null;
     private FCSLogger      logger = null;
    
     /**
      * Leaves every field at its default, including a null description and type. copy fills them
      * in through the setters afterwards.
      */
     public ProductItem () {
        logger = FCSLogger.getInstance();
        xmlParser = XMLParser.getInstance();
    }
     
    /**
     * Copy constructor. It assumes description and type are non-null.
     */
    public ProductItem (ProductItem pi) {
        logger = FCSLogger.getInstance();
        xmlParser = XMLParser.getInstance();
               
        // A null description or type makes new String throw out of this constructor. copy() goes
        // through the setters, which skip null, instead.
        description = new String(pi.description);
        type = new String(pi.type);
        employeeDiscountPercentage = pi.employeeDiscountPercentage;
        regularPrice = pi.regularPrice;
        salePrice = pi.salePrice;
        tabDiscountPercentage = pi.tabDiscountPercentage;
        taxRate = pi.getTaxRate();
        sku = pi.sku;
        // The state is copied directly, so no transition method reruns and salePrice keeps its
        // already adjusted value.
        state = pi.state;
    }
    
    /**
     * ItemPrice, ItemSKU and ItemEmployeeDiscountPercentage must be present and numeric, since
     * valueOf on null or bad text throws out of the constructor. TaxRate, ItemSalePrice, ItemType,
     * ItemTabDiscountPercentage and ItemState are optional.
     */
    public ProductItem (String xmlData) {
        logger = FCSLogger.getInstance();
        xmlParser = XMLParser.getInstance();
        
        setDescription(xmlParser.getTagValue("ItemDescription", xmlData, true));
        setRegularPrice(Double.valueOf(xmlParser.getTagValue("ItemPrice", xmlData, true)));
        setSKU(Long.valueOf(xmlParser.getTagValue("ItemSKU", xmlData, true)));
        taxRate = 0.0;
        String tRate = xmlParser.getTagValue("TaxRate", xmlData, true);
        // An absent or empty TaxRate leaves 0.0. Any other text must parse, or parseDouble throws.
        if (tRate != null && !tRate.equals("")) {
            taxRate = Double.parseDouble(tRate);
        }
        String salePriceString = xmlParser.getTagValue("ItemSalePrice", xmlData, true);
        if (salePriceString != null) {
            setSalePrice(Double.valueOf(salePriceString));
        }
        
        String typeString = xmlParser.getTagValue("ItemType", xmlData, true);
        
        if (typeString != null) {
            setType(typeString);
        } else {
            // Keeps type non-null so that isTip and isTax can call toLowerCase on it.
            setType("NOT-SPECIFIED");
        }
        
        setEmployeeDiscountPercentage(Double.valueOf(xmlParser.getTagValue("ItemEmployeeDiscountPercentage", xmlData, true)));        
        
        // Runs after ItemSalePrice is read, so the -1.0 sentinel still present means the tag was
        // absent and the item sells at its regular price.
        if (salePrice == -1.0) {
            salePrice = regularPrice;
        }
        
        // Read before the state switch so that tabDiscount() below applies this percent and not
        // zero.
        String tabDiscount = xmlParser.getTagValue("ItemTabDiscountPercentage", xmlData, true);
        
        if (tabDiscount != null) {
            tabDiscountPercentage = Double.valueOf(tabDiscount);
        }
        
        String state = xmlParser.getTagValue("ItemState", xmlData, true);
        
        // The state is applied last, once prices and discounts are in place, and through the
        // transition methods, which act because a new item still sits in REGULARPRICE. For
        // example, ItemPrice 10.00 with fraction 0.2 and ItemState EMPLOYEEDISCOUNT gives
        // salePrice 8.00, whatever ItemSalePrice said. WALKED, DECLINED and ERROR are not matched
        // here; they log and leave REGULARPRICE.
        if (state != null) {
            if (state.compareTo("REGULARPRICE") == 0) {
                setState(REGULARPRICE);
                // Discards any ItemSalePrice, so a regular-price item read from XML always sells
                // at regularPrice.
                salePrice = regularPrice;
            } else if (state.compareTo("EMPLOYEEDISCOUNT") == 0) {
                Discount();
            } else if (state.compareTo("TABDISCOUNT") == 0) {
                tabDiscount();
            } else if (state.compareTo("COMP") == 0) {
                Comp();
            } else if (state.compareTo("SPILL") == 0) {
                Spill();
            } else if (state.compareTo("VOID") == 0) {
                Void();
            } else {
                logger.error(null, "INVALID PRODUCT STATE");
            }   
        }
    }

    /**
     * Same as the XML constructor, except that the employee discount fraction comes from edp
     * instead of the XML.
     */
    public ProductItem (String xmlData, Double edp) {
        logger = FCSLogger.getInstance();
        xmlParser = XMLParser.getInstance();
        
        setDescription(xmlParser.getTagValue("ItemDescription", xmlData, true));
        setRegularPrice(Double.valueOf(xmlParser.getTagValue("ItemPrice", xmlData, true)));
        setSKU(Long.valueOf(xmlParser.getTagValue("ItemSKU", xmlData, true)));
        // Reads TaxRate up to three times. The result matches the single read in the other
        // constructor: 0.0 when the tag is absent or empty.
        taxRate = ((xmlParser.getTagValue("TaxRate", xmlData, true) != null) &&
                  !xmlParser.getTagValue("TaxRate", xmlData, true).equals("")) ? Double.parseDouble(xmlParser.getTagValue("TaxRate", xmlData, true)) : 0.0;
        String salePriceString = xmlParser.getTagValue("ItemSalePrice", xmlData, true);
        if (salePriceString != null) {
            setSalePrice(Double.valueOf(salePriceString));
        }
        
        String typeString = xmlParser.getTagValue("ItemType", xmlData, true);
        
        if (typeString != null) {
            setType(typeString);
        } else {
            setType("NOT-SPECIFIED");
        }
        
        // Unboxing a null edp throws. Because this is set before the state switch, an
        // EMPLOYEEDISCOUNT item is priced with this fraction and not with the XML's.
        setEmployeeDiscountPercentage(edp.doubleValue());        
        
        if (salePrice == -1.0) {
            salePrice = regularPrice;
        }
        
        String tabDiscount = xmlParser.getTagValue("ItemTabDiscountPercentage", xmlData, true);
        
        if (tabDiscount != null) {
            tabDiscountPercentage = Double.valueOf(tabDiscount);
        }
        
        String state = xmlParser.getTagValue("ItemState", xmlData, true);
        
        if (state != null) {
            if (state.compareTo("REGULARPRICE") == 0) {
                setState(REGULARPRICE);
                salePrice = regularPrice;
            } else if (state.compareTo("EMPLOYEEDISCOUNT") == 0) {
                Discount();
            } else if (state.compareTo("TABDISCOUNT") == 0) {
                tabDiscount();
            } else if (state.compareTo("COMP") == 0) {
                Comp();
            } else if (state.compareTo("SPILL") == 0) {
                Spill();
            } else if (state.compareTo("VOID") == 0) {
                Void();
            } else {
                logger.error(null, "INVALID PRODUCT STATE");
            }   
        }
    }

    /**
     * Copies every field, including the state and tabDiscountPercentage.
     */
    public ProductItem copy () {
        // Goes through the setters, so a null description or type stays null in the copy instead
        // of throwing, and setState keeps its range check.
        ProductItem newItem = new ProductItem();
        
        newItem.setDescription(description);
        newItem.setRegularPrice(regularPrice);
        newItem.setSalePrice(salePrice);
        newItem.setEmployeeDiscountPercentage(employeeDiscountPercentage);
        newItem.setTabDiscountPercentage(tabDiscountPercentage);
        newItem.setSKU(sku);
        newItem.setState(state);
        newItem.setType(type);
        newItem.setTaxRate(taxRate);
        
        return(newItem);
    }
     
    public String getDescription () {
        return(description);
    }
    
    /**
     * Null is ignored and the old value kept. Otherwise a fresh String copy is stored; setType
     * below works the same way.
     */
    public void setDescription (String newDescription) {
        if (newDescription != null) {
            description = new String(newDescription);
        }
    }

    public String getType () {
        return(type);
    }
    
    public void setType (String newType) {
        if (newType != null) {
            type = new String(newType);
        }
    }
    
    public double getRegularPrice () {
        return(regularPrice);
    }

    /**
     * Does not recompute salePrice, so a discounted, comped or spilled item keeps the sale price
     * set when its state changed.
     */
    public void setRegularPrice (double newPrice) {
        regularPrice = newPrice;
    }

    public double getSalePrice () {
        return(salePrice);
    }
    
    public void setSalePrice (double newPrice) {
        salePrice = newPrice;
    }

    public double getEmployeeDiscountPercentage () {
        return(employeeDiscountPercentage);
    }
    
    /**
     * Takes a fraction. Changing it after Discount() leaves salePrice as it was.
     */
    public void setEmployeeDiscountPercentage (double newEDP) {
        employeeDiscountPercentage = newEDP;
    }

    public double getTabDiscountPercentage () {
        return (tabDiscountPercentage);
    }
    
    public void setTabDiscountPercentage (double newTDP) {
        tabDiscountPercentage = newTDP;
    }
    
    public long getSKU () {
        return(sku);
    }
    
    public void setSKU (long newSKU) {
        sku = newSKU;
    }

    public int getState () {
        return(state);
    }
    
    /**
     * Out-of-range values are ignored without error.
     */
    public void setState (int newState) {
        if ((newState >= COMP) && (newState <= WALKED)) {
            state = newState;
        }
    }
    
    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }
    
    public String getStateString () {
        String  stateString = null;
        
        try {
            logger.method_entry_trace();
                        
            // The % pattern multiplies by 100, so the employee fraction 0.2 prints as 20%. The tab
            // percent is divided by 100 first, so 15 becomes 0.15 and also prints as 15%. At most
            // one fraction digit is kept, so 0.125 prints as 12.5%.
            DecimalFormat             percentFormatter = new DecimalFormat("##.#%");
            
            switch (state) {
                case(COMP):
                    stateString = "COMP";
                    break;

                case(EMPLOYEEDISCOUNT):
                    stateString = "EMPLOYEE DISCOUNT " + percentFormatter.format(employeeDiscountPercentage);
                    break;
                    
                case(SPILL):
                    stateString = "SPILL";
                    break;
                    
                case(TABDISCOUNT):
                    stateString = "TAB DISCOUNT " + percentFormatter.format(tabDiscountPercentage /100.0);
                    break;
                    
                case(VOID):
                    stateString = "VOID";
                    break;
                    
                case(REGULARPRICE):
                    stateString = "REGULAR PRICE";
                    break;
                    
                case(DECLINED):
                    stateString = "DECLINED";
                    break;
                    
                case(ERROR):
                    stateString = "ERROR";
                    break;
                    
                case(WALKED):
                    stateString = "WALKED";
                    break;
                    
                // Only a state outside 0 to 8 lands here, and then null is returned.
                default:
                    break;
            }           
        } catch (Exception e) {
            logger.exception(null, e);
        }
        return(stateString);
    }

    public boolean isTip() {
        boolean        tip = false;
        
        // Three fixed SKUs are tips whatever their type. Any other SKU is a tip only when its type
        // is "tip" in any letter case, and then type must be non-null or toLowerCase throws.
        if ((sku != 99900001L) && (sku != 99900005L)  && (sku != 99900010L)) {
            if (type.toLowerCase().compareTo("tip") == 0) {
                tip = true;
            }
        } else {
            tip = true;
        }
        
        return (tip);
    }
    
    public boolean isTax() {
        boolean        tax = false;
        
        // A case-insensitive match on type alone; a null type throws.
        if (type.toLowerCase().compareTo("tax") == 0) {
            tax = true;
        }
        
        return (tax);
    }

    /**
     * Whether the item's price and tax count towards the totals of a cart or tab: regular price and
     * the two discounts do, comps, spills, voids and the other states do not.
     */
    public boolean isCountedInTotals() {
        return state == REGULARPRICE || state == EMPLOYEEDISCOUNT || state == TABDISCOUNT;
    }
    
    public void Comp() {
        logger.method_caller_trace();
        
        // Only a REGULARPRICE item can be comped, so a second call or a call on a discounted item
        // does nothing. For example, regularPrice 5.00 gives salePrice -5.00.
        if (state == REGULARPRICE) {
            state = COMP;
            salePrice = -regularPrice;
        }
    }

    public void Spill() {        
        // Same guard and negative price as Comp, but records SPILL.
        if (state == REGULARPRICE) {
            state = SPILL;
            salePrice = -regularPrice;
        }
    }

    public void Void() {
        // Unlike Comp and Spill, salePrice goes back to the positive regular price.
        // isCountedInTotals then keeps the item out of totals.
        if (state == REGULARPRICE) {
            state = VOID;
            salePrice = regularPrice;
        }
    }

    public void Discount() {
        if (state == REGULARPRICE) {
            state = EMPLOYEEDISCOUNT;
            
            // For example, regularPrice 10.00 and fraction 0.2 give 10.00 - 2.00 = 8.00.
            salePrice  = regularPrice - (regularPrice * employeeDiscountPercentage);
        }       
    }
    
    public void Walked () {
        // There is no REGULARPRICE guard, so any state, including a comp or a discount, is
        // overwritten and salePrice reset to regularPrice.
        state = WALKED;
        salePrice = regularPrice;
    }
    
    public void tabDiscount () {        
        if (state == REGULARPRICE) {
            state = TABDISCOUNT;
            
            // For example, regularPrice 10.00 and tab percent 15 give 10.00 - 1.50 = 8.50.
            salePrice  = regularPrice - (regularPrice * (tabDiscountPercentage / 100.0));
        }
    }
    
    public String toCSVString () {
        String          csvString = null;
        
        try {
            // Fields are joined with ", " and the line ends with a trailing ", ". A null
            // description prints as null and state appears as its number, as in "Soda, 2.5, 2.5,
            // 1001, 5, ". Type, discounts and tax rate are left out.
            String descriptionCsv = description + ", ";
            String regularPriceCsv = regularPrice + ", ";
            String salePriceCsv = salePrice + ", ";
            String skuCsv = sku + ", ";
            String stateCsv = state + ", ";
            
            csvString = descriptionCsv+regularPriceCsv+salePriceCsv+skuCsv+stateCsv;
        
        } catch (Exception  e) {
            
        }
    
        return (csvString);
    }
    
    public String toXMLString () {
        String          xmlString = null;
        
        try {
            StringBuilder           sb = new StringBuilder();
            
            sb.append("<ProductItem>\n<ItemDescription>" + description + "</ItemDescription>\n");
            sb.append("<ItemType>" + type + "</ItemType>\n");
            sb.append("<ItemPrice>" + regularPrice + "</ItemPrice>\n");
            sb.append("<ItemSalePrice>" + salePrice + "</ItemSalePrice>\n");
            sb.append("<ItemSKU>" + sku + "</ItemSKU>\n");
            sb.append("<ItemEmployeeDiscountPercentage>" + employeeDiscountPercentage + "</ItemEmployeeDiscountPercentage>\n");
            sb.append("<TaxRate>" + taxRate + "</TaxRate>\n");
            
            // DECLINED, ERROR and WALKED have no case, so no ItemState tag is written for them,
            // and an item read back from this XML stays in REGULARPRICE.
            switch (state) {
            case EMPLOYEEDISCOUNT:
                sb.append("<ItemState>EMPLOYEEDISCOUNT</ItemState>\n");
                break;
            case SPILL:
                sb.append("<ItemState>SPILL</ItemState>\n");
                break;
            case TABDISCOUNT:
                sb.append("<ItemState>TABDISCOUNT</ItemState>\n");
                break;
            case VOID:
                sb.append("<ItemState>VOID</ItemState>\n");
                break;
            case REGULARPRICE:
                sb.append("<ItemState>REGULARPRICE</ItemState>\n");
                break;
            case COMP:
                sb.append("<ItemState>COMP</ItemState>\n");
                break;
            }
            
            sb.append("<ItemTabDiscountPercentage>" + tabDiscountPercentage + "</ItemTabDiscountPercentage>\n");
            sb.append("</ProductItem>");
            xmlString = sb.toString();
        
        } catch (Exception  e) {
            
        }
    
        return (xmlString);
    }

    /**
     * Compares description, regular price, both discounts, SKU, tax rate and state, but not
     * salePrice or type. The ProductItem parameter makes this an overload, so calls through an
     * Object reference, as collections make, use Object.equals instead. A null argument or null
     * description throws inside the try, is logged and gives false.
     */
    public boolean equals (ProductItem pi) {
        boolean             result = false;
        
        try {
            if ((description.compareTo(pi.getDescription()) == 0) &&
                 (regularPrice == pi.getRegularPrice()) &&
                 (employeeDiscountPercentage == pi.getEmployeeDiscountPercentage()) &&
                 (tabDiscountPercentage == pi.getTabDiscountPercentage()) &&
                 (sku == pi.sku) && 
                 (taxRate == pi.taxRate) && 
                 (state == pi.getState())) {
                result = true;
            }
        } catch (Exception e) {
            logger.exception(null, e);
        }
        
        return(result);
    }

    public String getAbbrevStateString() {
        String stateString = null;
        
        try {
            logger.method_entry_trace();
            
            // Shorter labels without the percentage. DECLINED, ERROR and WALKED have no case and
            // return null.
            switch (state) {
            case(COMP):
                stateString = "COMP";
                break;

            case(EMPLOYEEDISCOUNT):
                stateString = "EMP DISCOUNT";
                break;
                
            case(SPILL):
                stateString = "SPILL";
                break;
                
            case(TABDISCOUNT):
                stateString = "TAB DISCOUNT";
                break;
                
            case(VOID):
                stateString = "VOID";
                break;
                
            case(REGULARPRICE):
                stateString = "REG PRICE";
                break;
            }           
        } catch (Exception e) {
            logger.exception(null, e);
        }
        return(stateString);
    }
}
