/*
 * Holds encrypted payment data and an amount for an authorization request. It is built either from
 * those two values or by parsing an XML string, and toXMLString turns it back into XML. The XML
 * form is an AuthorizationRequest element wrapping the payment data's own XML and an Amount
 * element. Errors in construction or serialization are logged, not thrown.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class AuthorizationRequest
{
    private FCSLogger logger = null;

    private double amount = 0.0D;

    private EncryptedPaymentData epd = null;

    /***********************************************************************************************
     * AuthorizationRequest
     */
    public AuthorizationRequest(EncryptedPaymentData _epd, double requestedAmount )
    {
        try
        {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            epd = _epd;
            amount = requestedAmount;
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }

    /***********************************************************************************************
     * AuthorizationRequest
     */
    public AuthorizationRequest(String xmlString)
    {
        try
        {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            XMLParser parser = XMLParser.getInstance();

            epd = new EncryptedPaymentData();
            // Payment data is parsed from the whole string, not from an inner element, so the same
            // text supplies both the payment data and Amount.
            epd.parseFromXMLString(xmlString);
            // An Amount tag that is missing or not numeric is caught and logged, leaving amount at
            // 0.0 and no payment data, so the request cannot be charged.
            amount = Double.valueOf(parser.getTagValue("Amount",xmlString,true));
        }
        catch (Exception e)
        {
            logger.exception(null, e);
            // After a parse failure getEpd returns null, and toXMLString then returns null as
            // well.
            epd = null;
        }
    }


    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public EncryptedPaymentData getEpd() {
        return epd;
    }

    public void setEpd(EncryptedPaymentData epd) {
        this.epd = epd;
    }

    public String toXMLString()
    {
        // Stays null if epd is null or its serialization throws.
        String xmlString = null;
        try
        {
            logger.method_entry_trace();
            String epdString = epd.toXMLString();
            // Amount uses Double's default text, e.g. 12.5 gives <Amount>12.5</Amount> and 10
            // gives 10.0.
            String amtString = "<Amount>" + amount + "</Amount>\n";

            xmlString = "<" + "AuthorizationRequest" + ">\n"
                        + epdString
                        + amtString
                        + "</" + "AuthorizationRequest" + ">\n";
        }
        catch (Exception e)
        {
            logger.exception(null,e);
        }
        return( xmlString);
    }

}
