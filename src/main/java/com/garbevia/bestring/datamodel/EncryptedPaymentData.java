/*
 * Holds one payment card's details, keeps the sensitive parts as encrypted byte arrays and derives
 * status flags from them. A card can come in three ways: as a raw swipe string, as separate
 * keyed-in fields, or through parseFromXMLString reading the element that toXMLString writes. For
 * a swipe, validatePaymentString scores the tracks and processPaymentData then splits out the
 * number, name, expiry and service code. Getters decrypt on demand through the shared
 * EncryptionUtilities instance, always passing 1 as the second argument, and return fixed
 * placeholder strings when decryption fails. processNumberData and validateCardNumber set the card
 * type, country-code flag and Luhn result that canUsePaymentData and unusableCard read later, and
 * pciComply cuts the stored data down to the last four digits.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Most methods catch every Exception, log it and return a default, so a failure shows up as null,
 * false or a placeholder string rather than as a thrown exception.
 */
public class EncryptedPaymentData {
    
    //  Tracks/Fields that are good (from Credit Card)
    public static final int TRACK_ONE_GOOD      = 1;
    /**
     * Each track flag is a distinct bit (1, 2, 4), so validatePaymentString can OR them into
     * trackStatus; for example, tracks one and three good give 5.
     */
    public static final int TRACK_TWO_GOOD      = 2;
    public static final int TRACK_THREE_GOOD    = 4;

    //  Card Type Tags.
    public static final String MASTER_CARD      = "mc";
    /**
     * processNumberData assigns one of these to cardType from the number's leading digits, and
     * toXMLString and parseFromXMLString carry it as plain text.
     */
    public static final String VISA_CARD        = "visa";
    public static final String AMEX_CARD        = "amex";
    public static final String DISCOVER_CARD    = "discover";

    //  Encrypted fields.
    private byte[] encryptedFullPaymentString   = null;
    /**
     * Each field holds the output of eu.encrypt with argument 1, or, after parseFromXMLString, the
     * bytes that GeneralUtilities.stringToByteArray makes from the stored text; null means the
     * value is absent.
     */
    private byte[] encryptedFirstName           = null;
    private byte[] encryptedLastName            = null;
    private byte[] encryptedNumber              = null;
    private byte[] encryptedLastFour            = null;
    private byte[] encryptedExpiration          = null;
    private byte[] encryptedEmailAddress        = null;
    private byte[] encryptedNNE                 = null;        //  the encrypted card string used to ID the card.
    
    //  Unencrypted data.
    private String cardType                     = null;
    /**
     * countryCode is filled only on the swipe path, when hasCountryCode is set; cardType stays
     * null for an unrecognised prefix, which stops processPaymentData before names are read and
     * makes toXMLString return null.
     */
    private String countryCode                  = null;
    private String authorizationCode            = null;
    /**
     * Three-digit value read from the track after the expiry; 0 means none was read, and
     * toXMLString then omits it.
     */
    private int serviceCode                     = 0;
    /**
     * Bit set of the TRACK_*_GOOD flags, reset to 0 at the start of each validatePaymentString
     * call.
     */
    private int trackStatus                     = 0;
    /**
     * Raw digit total from the most recent validateCardNumber run, before the modulo 10 test; 0
     * until that method runs.
     */
    private int luhnSum                         = 0;
    
    //  Card data values.
    private boolean bankCard                    = false;
    /**
     * Set while raw swipe data backs this object; toXMLString writes RawCardData only when it is
     * true, and pciComply and setCardNotPresent clear it.
     */
    private boolean cardPresent                 = false;
    /**
     * Set when the number starts with 59; processPaymentData then reads a two-character country
     * code after the first caret.
     */
    private boolean hasCountryCode              = false;
    /**
     * requiresPIN, ATMCard, testCard, noCash and cashOnly are set only from the service code
     * digits in processPaymentData, and nothing in this class clears them.
     */
    private boolean requiresPIN                 = false;
    private boolean ATMCard                     = false;
    private boolean testCard                    = false;
    private boolean noCash                      = false;
    private boolean cashOnly                    = false;
    private boolean goodData                    = false;
    private boolean validCardNumber             = false;
    private boolean pciCompliant                = false;
    /**
     * Set when a swiped track carries an empty name, which is then replaced by NO NAME.
     */
    private boolean isTempCard                  = false;
    
    //  Encryption utilities
    private EncryptionUtilities eu              = null;
    
    private FCSLogger logger                    = null;
    
    //----------------------------------------------------------------------------------------------
    public EncryptedPaymentData() {
        // Creates an empty object for parseFromXMLString or the setters to fill. If creating
        // EncryptionUtilities fails, the failure is logged and eu stays null, so the getters'
        // catch blocks then return their placeholder values.
        logger          = FCSLogger.getInstance();
        
        try {
            logger.method_entry_trace();
            
            eu = new EncryptionUtilities();
            
        } catch (Exception ex) {
            
            logger.exception(null, ex);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public EncryptedPaymentData ( String paymentData ) {
        // Builds from a raw swipe string. validatePaymentString scores the tracks and sets
        // bankCard when track one starts with B, and only then is processPaymentData run. No try
        // block surrounds these steps, so paymentData must not be null.
        logger          = FCSLogger.getInstance();
        
        logger.method_entry_trace();
        
        eu = new EncryptionUtilities();
        validatePaymentString(paymentData);
        
        // A bad read does not stop parsing: a bank card with a damaged track two still goes
        // through processPaymentData, which sets cardPresent back to true.
        if ( goodCardRead() == false ) {
            cardPresent = false;
        }
        
        if ( isBankCard() ) {
            processPaymentData ( paymentData );
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public EncryptedPaymentData ( String ccNumber, String cardName, String cardExpiryMonth, String cardExpiryYear ) {
        // Builds from keyed-in fields, and stores nothing else unless processNumberData accepts
        // the number. No raw string is kept and cardPresent stays false, so canUsePaymentData
        // takes its number-only branch.
        int nameSeparatorPos;
        logger          = FCSLogger.getInstance();
        
        try {
            logger.method_entry_trace();

            eu = new EncryptionUtilities();

            if ( processNumberData ( ccNumber ) ) {
                // This path joins the fields as number:name:month/year, while the swipe path uses
                // 'number : last,first : YYMM', so the two sources give different NNE strings for
                // the same card.
                String nne                      = ccNumber + ":" + cardName +":" + cardExpiryMonth + "/" + cardExpiryYear;
                encryptedNNE                    = eu.encrypt(nne.getBytes("UTF8"), 1);
                
                String lastFour                 = ccNumber.substring(ccNumber.length() - 4, ccNumber.length() );
                // The substring needs at least four characters, which processNumberData's minimum
                // length of 13 ensures.
                encryptedLastFour               = eu.encrypt(lastFour.getBytes("UTF8"), 1);
                
                // Set even when processNumberData left cardType null for an unlisted prefix such
                // as 35.
                bankCard                        = true;     //  Card number is good.
                
                // Expects a two-digit month and a two-digit year. Month '07' and year '26' give
                // expiry '0726', which passes as month 7 and year 26 and is stored as '2607', the
                // same year-first layout a swipe gives. A non-numeric part throws here, which also
                // skips the name steps.
                String expiry                   = cardExpiryMonth + cardExpiryYear;
                int month                       = Integer.valueOf( expiry.substring(0, 2));
                if ( month > 0 && month < 13 ) {
                    
                    int year                    = Integer.valueOf( expiry.substring(2, 4));
                    // A year of '00' fails this test, so no expiration is stored.
                    if ( year > 0 ) {
                        String expiration       = expiry.substring(2,4) + expiry.substring(0,2);

                        encryptedExpiration     = eu.encrypt(expiration.getBytes("UTF8"), 1);

                    }
                }
                
                // The name is split at its last space: 'MARY ANN SMITH' gives first 'MARY ANN' and
                // last 'SMITH'. A trailing space leaves an empty last name, and then neither name
                // is stored.
                nameSeparatorPos                = cardName.lastIndexOf(" ");
                
                if ( nameSeparatorPos > -1 ) {
                    String firstName            = cardName.substring(0, nameSeparatorPos);
                    String lastName             = cardName.substring(nameSeparatorPos + 1, cardName.length());

                    if ( firstName != null && lastName != null && firstName.length() > 0 && lastName.length() > 0) {
                        
                        encryptedFirstName      = eu.encrypt(firstName.getBytes("UTF8"), 1);
                        encryptedLastName       = eu.encrypt(lastName.getBytes("UTF8"), 1);
                    }

                } else {

                // With no space, the whole name becomes the last name and the first name is a
                // single space.
                String lastName                 = cardName;
                String firstName                = " ";  //  No first name given.

                    if ( firstName != null && lastName != null ) {
                        encryptedFirstName      = eu.encrypt(firstName.getBytes("UTF8"), 1);
                        encryptedLastName       = eu.encrypt(lastName.getBytes("UTF8"), 1);
                    }
                    
                }
                
            }
            
        } catch(Exception ex) {
            
            logger.exception(null, ex);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public void parseFromXMLString  ( String xmlString ) {
        
        // Restores state from the element that toXMLString writes. Stored values are turned back
        // into bytes with stringToByteArray without being decrypted; only the raw data and the
        // number are decrypted, to rebuild the track status and the Luhn result. If any step
        // fails, such as a non-numeric ServiceCode, the failure is logged and the later fields,
        // including CardType and EmailAddress, stay unset.
        try {
            logger.method_entry_trace();
            
            XMLParser parser                        = XMLParser.getInstance();

            String cardData                         = parser.getTagValue("RawCardData", xmlString, true);
            String cardNumber                       = parser.getTagValue("CardNumber", xmlString, true);
            String lastFour                         = parser.getTagValue("LastFour", xmlString, true);
            String lastName                         = parser.getTagValue("LastName", xmlString, true);
            String firstName                        = parser.getTagValue("FirstName", xmlString, true);
            String expiration                       = parser.getTagValue("Expiration", xmlString, true);
            String serviceCodeString                = parser.getTagValue("ServiceCode", xmlString, true);
            
            // The authorization code travels as plain text, the same way toXMLString writes it.
            authorizationCode                       = parser.getTagValue("AuthorizationCode", xmlString, true);
            
            String emailAddress                     = parser.getTagValue("EmailAddress", xmlString, true);
            String bPciCompliant                    = parser.getTagValue("PCICompliant", xmlString, true);
            
            // The comparison ignores case, so 'YES', 'Yes' and 'TRUE' all set the flag; any other
            // value leaves it as it was, since this method never clears it.
            if ( bPciCompliant != null ) {
                if (bPciCompliant.toLowerCase().compareTo("yes") == 0 ) {     //  Set based on YES or true
                    pciCompliant                    = true;
                }
                
                if (bPciCompliant.toLowerCase().compareTo("true") == 0 ) {     //  Set based on YES or true
                    pciCompliant                    = true;
                }
            }
            
            // Raw data is only present when the writer had cardPresent set. Validating it again
            // rebuilds trackStatus, and bankCard for a B track, but processPaymentData is not run,
            // so the PIN, ATM, test and cash flags are not restored.
            if ( cardData != null ) {
                cardPresent                         = true;
                encryptedFullPaymentString          = GeneralUtilities.stringToByteArray(cardData);
                // If decryption fails, getRawCardData returns 'NO RAW CARD DATA', which has no
                // track markers; trackStatus then stays 0 and cardPresent is cleared below.
                validatePaymentString(getRawCardData());
                
                if ( goodCardRead() == false ) {       // If we don't have good data, card is not physically present.
                    cardPresent                     = false;
                }
            }

            // Only a bank card's number is written, so a restored number marks a bank card, and
            // its Luhn check is run again as processNumberData does.
            if ( cardNumber != null ) {
                encryptedNumber                     = GeneralUtilities.stringToByteArray(cardNumber);
                bankCard                            = true;
                validCardNumber                     = validateCardNumber ( getNumber() );
            }
            
            // LastFour is kept only together with a number, which matches when toXMLString writes
            // it.
            if ( cardNumber != null && lastFour != null ) {
                encryptedLastFour                   = GeneralUtilities.stringToByteArray(lastFour);
            }
            
            if ( lastName != null ) {
                encryptedLastName                   = GeneralUtilities.stringToByteArray(lastName);
            }

            if ( firstName != null ) {
                encryptedFirstName                  = GeneralUtilities.stringToByteArray(firstName);
            }

            if ( expiration != null ) {
                encryptedExpiration                 = GeneralUtilities.stringToByteArray(expiration);
            }

            if ( serviceCodeString != null ) {
                // Integer.valueOf throws on a non-numeric value, which ends parsing here.
                serviceCode                        = Integer.valueOf( serviceCodeString );
            }
            
            cardType                                = parser.getTagValue("CardType", xmlString, true);
            
            if ( emailAddress != null ) {
                encryptedEmailAddress               = GeneralUtilities.stringToByteArray(emailAddress);
            }
            
            
            
        } catch (Exception e) {
            
            logger.exception(null,e);
        }
        
    }
    
    //----------------------------------------------------------------------------------------------
    public String getFirstName() throws UnsupportedEncodingException {
        // Decrypts on each call. Returns null when no first name is stored, and the text 'NULL'
        // when decryption fails.
        String result = null;
        
        try {
            
            if ( encryptedFirstName != null ) {
                byte[] fnData = eu.decrypt(encryptedFirstName, 1);
                result = new String ( fnData, "UTF8");
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            result = "NULL";
        }
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    public String getLastName() throws UnsupportedEncodingException {
        // Follows the same pattern as getFirstName. canUsePaymentData needs a non-empty result, so
        // a swipe whose name was a single word, which leaves the last name empty, is never usable.
        String result = null;
        
        try {
            
            if ( encryptedLastName != null ) {
                byte[] fnData =eu.decrypt(encryptedLastName, 1);
                result = new String ( fnData, "UTF8");
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            result = "NULL";
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getNumber() throws UnsupportedEncodingException {
        // Returns null when no number is stored, and sixteen zeros when decryption fails;
        // canUsePaymentData checks for that zero string explicitly.
        String result = null;
        
        try {
            
            if ( encryptedNumber != null ) {
                byte[] fnData =eu.decrypt(encryptedNumber, 1);
                result = new String ( fnData, "UTF8");
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            result = "0000000000000000";
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getDisplayNumber() throws UnsupportedEncodingException {
        // Masks all but the last four digits: a 13-digit number gives nine X characters followed
        // by its last four. For a number shorter than four characters the loop is skipped and
        // substring throws, so the sixteen-zero fallback is returned.
        String result = null;
        
        try {
            
            if ( encryptedNumber != null ) {
                byte[] fnData = eu.decrypt(encryptedNumber, 1);
                String decNumber            = new String ( fnData, "UTF8");
                
                int nLen                    = decNumber.length();
                StringBuilder sb            = new StringBuilder();
                
                for (int i = 0; i < (nLen - 4); i++ ) {
                    sb.append("X");
                }
                
                sb.append(decNumber.substring(nLen - 4, nLen));
                result = sb.toString();
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            result = "0000000000000000";
        }
        
        return result;
    }

    
    
    //----------------------------------------------------------------------------------------------
    public String getLastFour() throws UnsupportedEncodingException {
        // Takes the digits from the full stored number, not from encryptedLastFour. Returns null
        // when no number is stored and '0000' when decryption fails.
        String result = null;
        
        if ( encryptedNumber != null ) {

            try {

                byte[] fnData=eu.decrypt(encryptedNumber, 1);
                String fullEN               = new String ( fnData, "UTF8");
                int length                  = fullEN.length();

                result = fullEN.substring(length - 4, length);

            } catch ( Exception ex ) {

                logger.exception(null, ex);
                result = "0000";
            }
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getExpirationYear() {
        // The stored expiry is year first. Four characters mean YYMM, so '2607' gives '26'; six
        // mean YYYYMM, so '202607' gives '2026'. Any other length returns null, and a decryption
        // failure gives '00'.
        String result = null;
        
        try {
            
            if ( encryptedExpiration != null ) {

                byte[] fnData =eu.decrypt(encryptedExpiration, 1);
                String unencExpiration      = new String ( fnData, "UTF8");
                
                if ( unencExpiration.length() == 4 ) {
                    result = unencExpiration.substring(0,2);
                } else if ( unencExpiration.length() == 6 ) {
                    result = unencExpiration.substring(0,4);
                }
            }
        
        } catch ( Exception ex ) {

            logger.exception(null, ex);
            result = "00";
        }
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    public String getExpirationMonth() throws UnsupportedEncodingException {
        // Uses the same year-first layout as getExpirationYear: '2607' and '202607' both give
        // '07', and other lengths return null.
        String result = null;
        
        try {
            
            if ( encryptedExpiration != null ) {

                byte[] fnData =eu.decrypt(encryptedExpiration, 1);
                String unencExpiration      = new String ( fnData, "UTF8");
                
                if ( unencExpiration.length() == 4 ) {
                    result = unencExpiration.substring(2,4);
                } else if ( unencExpiration.length() == 6 ) {
                    result = unencExpiration.substring(4,6);
                }
            }
        
        } catch ( Exception ex ) {

            logger.exception(null, ex);
            result = "00";
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEmailAddress() throws UnsupportedEncodingException {
        // Returns null when no address is stored and 'NULL' when decryption fails.
        String result = null;
        
        try {
            
            if ( encryptedEmailAddress != null ) {

                byte[] fnData = eu.decrypt(encryptedEmailAddress, 1);
                result                      = new String ( fnData, "UTF8");
                
            }
        
        } catch ( Exception ex ) {

            logger.exception(null, ex);
            result = "NULL";
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public void setEmailAddress ( String address ) throws UnsupportedEncodingException {
        
        // A null address is ignored and any earlier address stays. This method has no try block,
        // so encoding and encryption exceptions reach the caller.
        if ( address != null ) {
            encryptedEmailAddress           = eu.encrypt(address.getBytes("UTF8"), 1);
        }
            
        
    }
    
    //----------------------------------------------------------------------------------------------
    public String getCardType() {
        
        // Holds one of the four card type constants, or null when no number was processed or its
        // prefix matched none; after parseFromXMLString it holds whatever the CardType tag
        // contained.
        return cardType;
    }

    //----------------------------------------------------------------------------------------------
    public String getRawCardData() throws UnsupportedEncodingException {
        // Returns the whole swipe string as it was read. On failure it returns 'NO RAW CARD DATA',
        // which contains no '?', so the track getters then return null.
        String result = null;
        
        try {
            
            if ( encryptedFullPaymentString != null ) {
                
                byte[] rcData =eu.decrypt(encryptedFullPaymentString, 1);
                result = new String ( rcData, "UTF8");
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            result = "NO RAW CARD DATA";
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    //----------------------------------------------------------------------------------------------
    public void setAuthorizationCode(String authorizationCode) {
        // The code is stored and written to XML as plain text, unlike the card fields.
        this.authorizationCode = authorizationCode;
    }

    //----------------------------------------------------------------------------------------------
    public String getTrack1Data () {
        // Track one is everything up to and including the first '?': for '%B...?;...?' the result
        // is '%B...?'. Returns null when there is no '?'; a null raw string throws into the catch
        // and also gives null.
        String trackData    = null;

        try {
            logger.method_entry_trace();
            
            String rawCardDataString        = getRawCardData();
            int seperator1Pos               = rawCardDataString.indexOf("?");
            
            if ( seperator1Pos > -1 ) {
                // The pre-increment makes the end index one past the '?', so the sentinel is
                // included.
                trackData                   = rawCardDataString.substring(0, ++seperator1Pos);
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex );
        }
        
        return trackData;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getTrack2Data () {
        // Starts just after track one's closing '?' and runs through the next '?', so anything
        // between the two, not only the ';' start marker, is part of the result.
        String trackData    = null;

        try {
            logger.method_entry_trace();
            
            String rawCardDataString        = getRawCardData();
            int seperator1Pos               = rawCardDataString.indexOf("?");
            
            if ( seperator1Pos > -1 ) {
                
                //  Track 2 starts after the end sentinel of track 1.
                int seperator2Pos           = rawCardDataString.indexOf("?", ++seperator1Pos );
                
                if ( seperator2Pos > -1 ) {
                    // The pre-increment again includes the closing '?'.
                    trackData               = rawCardDataString.substring(seperator1Pos, ++seperator2Pos   );
                }
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex );

        }
        
        return trackData;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean hasCardExpired ( ) {
        // Both parts must be present: if either getter returns null the card counts as not
        // expired. A '00' fallback year becomes 2000 and so counts as expired.
        boolean expired = false;
        
        try {
            String ey       = getExpirationYear();
            String em       = getExpirationMonth();
            int cardExpirationYear;
            int cardExpirationMonth;

            if ( ey != null && em != null ) {
                cardExpirationYear = Integer.valueOf( ey );
                cardExpirationMonth = Integer.valueOf( em );
                
                // Two-digit years above 60 go to the 1900s and the rest to the 2000s, so '61'
                // becomes 1961 and '30' becomes 2030; four-digit years pass through unchanged.
                if ( cardExpirationYear < 100 ) {        // convert to full year.
                    if (cardExpirationYear > 60 ) {
                        cardExpirationYear += 1900;
                    } else {
                        cardExpirationYear += 2000;
                    }
                }
                
                //  Now we check based on the current date.
                
                Calendar cal = Calendar.getInstance();
                int nowYear         = cal.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so it is compared as nowMonth + 1.
                int nowMonth        = cal.get(Calendar.MONTH);
                
                // A card stays valid through its expiry month. In March, nowMonth is 2 and is
                // compared as 3, so a card ending in month 3 of this year is not expired and one
                // ending in month 2 is.
                if (cardExpirationYear < nowYear) {
                    expired = true;
                } else if (( cardExpirationYear == nowYear ) && (cardExpirationMonth < ( nowMonth + 1))) {
                    expired = true;
                }
            }  
        
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
            
        }
        
        return expired;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isBankCard () {
        
        return bankCard;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean isValidNumber() {
        
        // Result of the last Luhn check, set by processNumberData or parseFromXMLString; false
        // when neither has run.
        return validCardNumber;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean isPCICompliant() {
        
        return pciCompliant;
    }
    //----------------------------------------------------------------------------------------------
    public boolean goodCardRead() {
        // True only when both the track one and the track two bits are set. trackStatus 3 or 7
        // passes, 5 (tracks one and three) does not, and track three alone never counts.
        boolean goodRead            = false;
        int tracks                  = ( TRACK_ONE_GOOD | TRACK_TWO_GOOD );
        
        if ( (trackStatus  & tracks) == tracks ) {      //  If tracks one and two are good.
            goodRead                = true;
        }
        
        return goodRead;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean cardPresent() {
        return cardPresent;
    }
    
    //----------------------------------------------------------------------------------------------
    public void setCardNotPresent() {
        
        // Only clears the flag. Raw data stays stored, but toXMLString stops writing it.
        cardPresent                 = false;
    }

    //----------------------------------------------------------------------------------------------
    public int getServiceCode() {
        return serviceCode;
    }

    //----------------------------------------------------------------------------------------------
    public int getLuhnSum() {
        return luhnSum;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean unusableCard() {
        // The non-short-circuit | makes isTestNumber, which decrypts the number, run on every call
        // even when a flag is already true. The flags are set only by processPaymentData, so cards
        // built from keyed-in fields or XML are judged only against the number list.
        boolean unusable            = false;
        
        try {
            unusable = (ATMCard | requiresPIN | testCard | isTestNumber() );
            
        } catch ( Exception ex ) {
            
            logger.exception( null, ex );
        }
        
        return unusable;
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean canUsePaymentData() {
        // Both branches apply the same checks: the first is taken when raw swipe data exists, the
        // second when only a number is stored. A usable card needs a number of 12 or more
        // characters that is not the zero fallback, a non-empty last name, non-empty expiry parts,
        // bankCard set, no expiry and a passing Luhn check. Each getter here decrypts again on
        // every call.
        boolean usable          = false;
        
        try {
            logger.method_entry_trace();
            
            if ( encryptedFullPaymentString != null ) {     //  If we have a full card, we can try it!
                if ( getNumber() != null && getNumber().length() >= 12 && getNumber().compareTo("0000000000000000") != 0 ) {
                    if ( getLastName() != null && getLastName().length() > 0 ) {
                        if ( getExpirationYear() != null && getExpirationYear().length() > 0) {
                            if ( getExpirationMonth() != null && getExpirationMonth().length() > 0) {
                                usable          = bankCard;
                                // An expired card turns usable false; otherwise usable is left
                                // unchanged.
                                usable          &= (hasCardExpired() == true) ? false : true;
                                usable          &= validCardNumber;
                            }
                        }
                    }
                }
            } else if ( encryptedNumber != null ) {            //  Only the encrypted number is available.
                if ( getNumber() != null && getNumber().length() >= 12 && getNumber().compareTo("0000000000000000") != 0 ) {
                    if ( getLastName() != null && getLastName().length() > 0 ) {
                        if ( getExpirationYear() != null && getExpirationYear().length() > 0) {
                            if ( getExpirationMonth() != null && getExpirationMonth().length() > 0) {
                                usable          = bankCard;
                                usable          &= (hasCardExpired() == true) ? false : true;
                                usable          &= validCardNumber;
                            }
                        }
                    }
                }
            }
            
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return usable;
    }
    
    //----------------------------------------------------------------------------------------------
    public void pciComply () {
        
        // Drops the first name, raw swipe data and NNE on every call. The number is cut to its
        // last four digits only on the first call, guarded by pciCompliant. After that the number
        // is four characters long, so canUsePaymentData returns false and getDisplayNumber shows
        // only those four digits. Last name, expiry and encryptedLastFour are kept.
        try {
            logger.method_entry_trace();
            
            encryptedFirstName              = null;
            encryptedFullPaymentString      = null;
            encryptedNNE                    = null;
            
            if ( pciCompliant == false ) {
                
                String cardNumber           = getNumber();
                
                if ( cardNumber != null && cardNumber.length() >= 4 ) {
                    cardNumber              = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
                    // Uses the String overload of encrypt and turns its string result into bytes
                    // with stringToByteArray, the same conversion parseFromXMLString applies to
                    // stored text.
                    encryptedNumber         = GeneralUtilities.stringToByteArray (eu.encrypt(cardNumber, 1) );
                }
                
                // Set even when the number was missing or shorter than four characters, so later
                // calls do not try to trim it again.
                pciCompliant                = true;
                cardPresent                 = false;
            }
        
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public boolean equals( EncryptedPaymentData compEPD ) {
        // Matches on the full number plus expiry year and month and ignores names. Its parameter
        // type is EncryptedPaymentData, so it overloads Object.equals, and calls made through an
        // Object reference use Object.equals. A missing value makes compareTo throw, which is
        // caught and gives false.
        boolean equal               = false;
        
        try {
            logger.method_entry_trace();
        
            if ( getNumber().compareTo(compEPD.getNumber()) == 0  ) {
                if ( getExpirationYear().compareTo(compEPD.getExpirationYear()) == 0 ) {
                    if ( getExpirationMonth().compareTo(compEPD.getExpirationMonth()) == 0 ) {

                        equal               = true;
                    }
                }
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return equal;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEncryptedCardDataAsString () {
        // Gives the text form of the encrypted raw swipe data that toXMLString writes;
        // parseFromXMLString turns it back into bytes with stringToByteArray.
        String eString              = null;
        
        try {
            
            if ( encryptedNumber != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedFullPaymentString);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEncryptedCardNumberAsString () {
        String eString              = null;
        
        try {
            
            if ( encryptedNumber != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedNumber);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }

    //----------------------------------------------------------------------------------------------
    public String getEncryptedLastFourAsString () {
        // Guarded on the number, so LastFour is only written alongside a number, which matches how
        // parseFromXMLString reads it.
        String eString              = null;
        
        try {
            
            if ( encryptedNumber != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedLastFour);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }

    //----------------------------------------------------------------------------------------------
    public String getEncryptedLastNameAsString () {
        String eString              = null;
        
        try {
            
            if ( encryptedLastName != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedLastName);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEncryptedFirstNameAsString () {
        String eString              = null;
        
        try {
            
            if ( encryptedFirstName != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedFirstName);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEncryptedExpirationAsString () {
        String eString              = null;
        
        try {
            
            if ( encryptedExpiration != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedExpiration);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }
    
    //----------------------------------------------------------------------------------------------
    public String getEncryptedEmailAddressAsString () {
        String eString              = null;
        
        try {
            
            if ( encryptedEmailAddress != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedEmailAddress);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }

    //----------------------------------------------------------------------------------------------
    public String getEncryptedNNE () {
        // Gives the text form of the encrypted number, name and expiry string. toXMLString does
        // not write it, so NNE does not survive an XML round trip.
        String eString              = null;
        
        try {
            
            if ( encryptedNNE != null ) {

                eString = GeneralUtilities.byteArrayToString(encryptedNNE);
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return eString;
    }

    //----------------------------------------------------------------------------------------------
    public String toXMLString() {
        // Returns null unless card type, number and last name are all present, so a card with an
        // unrecognised prefix cannot be written out. Everything except card type, service code,
        // authorization code and the compliance flag is written in its encrypted text form.
        StringBuilder sb                  = null;
        String xmlString                = null;
        
        try {
            
            if ( cardType != null && encryptedNumber != null && encryptedLastName != null ) {
                
                sb                          = new StringBuilder();
                sb.append("<EncryptedPaymentData>\n");
                
                if ( cardPresent() == true ) {  //  Only add raw data if the card was physically swiped.
                    if ( encryptedFullPaymentString != null ) {
                        sb.append("\t<RawCardData>" + getEncryptedCardDataAsString() + "</RawCardData>\n" );
                    }
                }

                if ( encryptedNumber != null ) {
                    sb.append("\t<CardNumber>" + getEncryptedCardNumberAsString() + "</CardNumber>\n" );
                }

                if ( encryptedNumber != null ) {
                    sb.append("\t<LastFour>" + getEncryptedLastFourAsString() + "</LastFour>\n" );
                }

                if ( encryptedLastName != null ) {
                    sb.append("\t<LastName>" + getEncryptedLastNameAsString() + "</LastName>\n" );
                }

                if ( encryptedFirstName != null ) {
                    sb.append("\t<FirstName>" + getEncryptedFirstNameAsString() + "</FirstName>\n" );
                }

                if ( encryptedExpiration != null ) {
                    sb.append("\t<Expiration>" + getEncryptedExpirationAsString() + "</Expiration>\n" );
                }
                
                // A service code of 0 is omitted, and parseFromXMLString then leaves serviceCode
                // at 0.
                if ( serviceCode > 0 ) {
                    sb.append("\t<ServiceCode>" + serviceCode + "</ServiceCode>\n" );
                }
 
                
                sb.append("\t<CardType>" + getCardType() + "</CardType>\n" );
                
                if ( authorizationCode != null ) {
                    sb.append("\t<AuthorizationCode>" + authorizationCode + "</AuthorizationCode>\n" );
                }
                
                if ( this.getEncryptedEmailAddressAsString() != null ) {
                    sb.append("\t<EmailAddress>" + getEncryptedEmailAddressAsString() + "</EmailAddress>\n" );
                }
                
                // Written as YES or NO, which parseFromXMLString compares without regard to case.
                if ( pciCompliant ) {
                    sb.append("\t<PCICompliant>YES</PCICompliant>\n" );
                } else {
                    sb.append("\t<PCICompliant>NO</PCICompliant>\n" );
                }

                sb.append("</EncryptedPaymentData>\n");
                xmlString                   = sb.toString();
                
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return xmlString;
    }
    
    //----------------------------------------------------------------------------------------------
    public String toDebugString() {
        // Unlike toXMLString, this writes decrypted plain values, including the full number, the
        // raw swipe data when cardPresent is set, and the derived flags. Getter results appear as
        // they are, so a missing name prints 'null' and a failed decryption prints 'NULL'.
        StringBuilder sb                  = null;
        String xmlString                = null;
        
        try {
            
                sb  = new StringBuilder();
                sb.append("<EncryptedPaymentData>\n");

                if ( cardPresent ) {
                    sb.append("\t<RawCardData>" + getRawCardData() + "</RawCardData>\n" );
                }

                sb.append("\t<CardNumber>" + getNumber() + "</CardNumber>\n" );
                sb.append("\t<LastName>" + getLastName() + "</LastName>\n" );
                sb.append("\t<FirstName>" + getFirstName() + "</FirstName>\n" );
                sb.append("\t<Expiration>" + getExpirationMonth() + "/"  + getExpirationYear() + "</Expiration>\n" );
                sb.append("\t<CardType>" + getCardType() + "</CardType>\n" );
                sb.append("\t<ServiceCode>" + serviceCode + "</ServiceCode>\n" );

                if ( this.getEncryptedEmailAddressAsString() != null ) {
                    sb.append("\t<EmailAddress>" + getEmailAddress()+ "</EmailAddress>\n" );
                }
                
                if ( bankCard == true ) {
                    sb.append("\t<BankCard>YES</BankCard>\n" );
                }
                
                if ( ATMCard == true ) {
                    sb.append("\t<ATMCard>YES</ATMCard>\n" );
                }
                
                if ( requiresPIN == true ) {
                    sb.append("\t<RequiresPIN>YES</RequiresPIN>\n" );
                }
                
                if ( testCard == true ) {
                    sb.append("\t<TestCard>YES</TestCard>\n" );
                }

                if ( validCardNumber == true ) {
                    sb.append("\t<ValidCardNumber>YES</ValidCardNumber>\n" );
                }

                if ( hasCardExpired() ) {
                    sb.append("\t<HasExpired>YES</HasExpired>\n" );
                }

                sb.append("</EncryptedPaymentData>\n");
                xmlString                   = sb.toString();
                        
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }
        
        return xmlString;
    }

    //----------------------------------------------------------------------------------------------
    private void processPaymentData(String pData) {
        // Parses a swipe of the form '%B<number>^<name>^<YYMM><service code>...'. The whole string
        // is encrypted first, so the raw data is kept even if parsing stops later. Each later step
        // runs only if the previous one succeeded: a caret after the number, an accepted number, a
        // recognised card type and a second caret. A substring past the end of the string throws,
        // and the catch leaves the remaining fields unset.
        logger.method_entry_trace();
        
        try {
            
            encryptedFullPaymentString  = eu.encrypt(pData.getBytes("UTF8"), 1);
            
            if ( isBankCard() ) {
                
                cardPresent             = true;

                int separatorPos1       = pData.indexOf("^");
                int separatorPos2       = pData.indexOf("^", separatorPos1 + 1);
                String cardNumber, cardLastName, cardFirstName, cardExpiration, cardServiceCode;

                if ( separatorPos1 > -1 ) {

                    // Skips the first two characters, '%' and the format letter, so '%B1234 5678^'
                    // gives '1234 5678' before the spaces are removed.
                    cardNumber          = pData.substring(2, separatorPos1);
                    cardNumber          = cardNumber.replaceAll(" ", "");       //  Remove spaces from the number.

                    if ( processNumberData ( cardNumber ) ) {

                        if ( cardType != null ) {            //  Only proceed for a recognized card type.

                            if ( separatorPos2 > -1 ) {

                                String cardName;

                                if ( hasCountryCode == true ) {
                                    // With a country code, the two characters after the first
                                    // caret go to countryCode and the name starts at separatorPos1
                                    // + 4; on this branch the name is not trimmed.
                                    countryCode         = pData.substring ( separatorPos1 + 1, separatorPos1 + 3);
                                    cardName            = pData.substring ( separatorPos1 + 4, separatorPos2);
                                } else {
                                    cardName            = pData.substring ( separatorPos1 + 1, separatorPos2).trim();
                                }
                                
                                // An empty name becomes 'NO NAME' and marks a temporary card; it
                                // then splits at the space into first name 'NO' and last name
                                // 'NAME'.
                                if ( cardName != null && cardName.length() == 0 ) {
                                    cardName            = "NO NAME";
                                    this.setTempCard(true);
                                }

                                // 'DOE/JOHN' gives last name 'DOE' and first name 'JOHN'; 'JOHN
                                // DOE' gives the same. A single word goes to the first name and
                                // leaves the last name empty, which canUsePaymentData rejects.
                                int nameSep             = cardName.indexOf("/");

                                if ( nameSep > -1 ) {   //  Name is in LAST/FIRST form.
                                    cardFirstName       = cardName.substring(nameSep + 1).trim();
                                    cardLastName        = cardName.substring(0, nameSep);

                                } else {

                                    int lastSpace       = cardName.lastIndexOf(" ");    //  Look for a space in the name.

                                    if ( lastSpace > -1 ) {     //  We have a space in the name...
                                        cardLastName    = cardName.substring ( lastSpace + 1).trim();
                                        cardFirstName   = cardName.substring(0, lastSpace);
                                    } else {

                                        cardLastName    = "";
                                        cardFirstName   = cardName;
                                    }
                                }

                                // A further slash in the first-name part becomes a space, so
                                // 'DOE/JOHN/MR' gives first name 'JOHN MR'.
                                cardFirstName           = cardFirstName.replace('/', ' ');


                                // The expiry is the four characters after the second caret, year
                                // first, and the service code is the next three: '^2607201' gives
                                // '2607' and '201'.
                                cardExpiration          = pData.substring(separatorPos2 + 1, separatorPos2 + 5);
                                cardServiceCode         = pData.substring(separatorPos2 + 5, separatorPos2 + 8);

                                // A non-numeric service code leaves serviceCode at 0 and sets no
                                // flags.
                                if ( cardServiceCode.matches("[0-9]+") ) {
                                    serviceCode = Integer.valueOf( cardServiceCode );

                                    // firstDigit is the hundreds digit and thirdDigit the units
                                    // digit. 201 gives 2 and 1; 905 gives 9 and 5, which sets
                                    // testCard, requiresPIN and noCash.
                                    int firstDigit  = serviceCode / 100;
                                    int thirdDigit  = ( serviceCode % 100 ) % 10;

                                    if ( firstDigit == 9 ) {
                                        testCard = true;
                                    }

                                    if ( thirdDigit == 0 ) {
                                        requiresPIN = true;
                                    }

                                    if ( thirdDigit == 3 ) {
                                        requiresPIN = true;
                                        ATMCard = true;
                                    }

                                    if ( thirdDigit == 5 ) {
                                        requiresPIN = true;
                                    }

                                    if ( thirdDigit == 2 ) {
                                        noCash = true;
                                    }

                                    if ( thirdDigit == 5 ) {
                                        noCash = true;
                                    }

                                    if ( thirdDigit == 7 ) {
                                        noCash = true;
                                    }

                                    if ( thirdDigit == 4 ) {
                                        cashOnly = true;
                                    }

                                }

                                logger.debug(null, "[" + cardNumber.substring(cardNumber.length() - 4) + "]" );
                                logger.debug(null, "[" + cardLastName + "]" );
                                logger.debug(null, "[" + cardFirstName + "]" );
                                logger.debug(null, "[" + cardExpiration + "]" );
                                logger.debug(null, "[" + serviceCode + "]" );

                                if ( cardNumber != null ) {
                                    encryptedNumber         = eu.encrypt(cardNumber.getBytes("UTF8"), 1);     //  Stays encrypted unless use is desired.
                                    String lastFour = cardNumber.substring(cardNumber.length() - 4, cardNumber.length() );

                                    encryptedLastFour       = eu.encrypt ( lastFour.getBytes("UTF8"), 1 );     //  The last four of the card.

                                }

                                if ( cardLastName != null ) {
                                    encryptedLastName       = eu.encrypt(cardLastName.getBytes("UTF8"), 1);     //  Stays encrypted -- should always be!
                                }

                                if ( cardFirstName != null ) {
                                    encryptedFirstName      = eu.encrypt(cardFirstName.getBytes("UTF8"), 1);     //  Stays encrypted unless use is desired.
                                }

                                if ( cardExpiration != null ) {
                                    encryptedExpiration     = eu.encrypt(cardExpiration.getBytes("UTF8"), 1);     //  Stays encrypted until use is desired.
                                }

                                // This string is only encrypted and exposed through
                                // getEncryptedNNE, and pciComply clears it.
                                String nne                  = cardNumber + " : " + cardLastName + "," + cardFirstName + " : " + cardExpiration;
                                encryptedNNE                = eu.encrypt(nne.getBytes("UTF8"), 1);
                                
                                cardPresent                 = true;     //  If we have good data, the card was physically present.
                            }
                        }
                    }
                }
            }
            
        } catch ( Exception ex ) {
            
            logger.exception( null, ex );
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean processNumberData(String numberString) {
        // Accepts 13 to 19 digits and sets cardType from the prefix: 34 or 37 for amex, any 4 for
        // visa, 50 to 55 for mastercard, and 60, 62, 64 or 65 for discover. A first digit of 3, 5
        // or 6 outside those ranges, such as 35, still returns true but leaves cardType as it was.
        // When the number is accepted, this method also stores the encrypted number and runs the
        // Luhn check, so validCardNumber reflects the latest accepted number.
        boolean status      = true;
        int bankCode ;
        int bankCode2 ;
        
        try {
            
            // Both bounds are exclusive: 12 characters fail, 13 pass, 19 pass and 20 fail.
            if ( numberString.length() > 12 && numberString.length() < 20 ) {

                if ( numberString.matches("[0-9]+") ) {

                    bankCode = Integer.valueOf ( numberString.substring(0, 1) );
                    bankCode2 = Integer.valueOf ( numberString.substring(0, 2) );

                    switch ( bankCode ) {
                        case 3:     //  Amex
                            
                            if ( bankCode2 == 34 || bankCode2 == 37 ) {
                                cardType = AMEX_CARD;
                                logger.debug(null, cardType );
                            }
                            
                            break;
                            
                        case 4:     //  VISA
                            cardType = VISA_CARD;
                            logger.debug(null, cardType );
                            
                            break;
                            
                        case 5:     //  Mastercard

                            if ( bankCode2 >= 50 && bankCode2 <= 55 ) {
                                cardType = MASTER_CARD;
                                logger.debug(null, cardType );
                            }

                            break;
                            
                        case 6:     //  Discover

                            if ( bankCode2 == 60 || bankCode2 == 62 || bankCode2 == 64 || bankCode2 == 65 ) {
                                cardType = DISCOVER_CARD;
                                logger.debug(null, cardType );
                            }

                            break;
                            
                        default:
                                logger.error(null, "BAD CARD, UNKNOWN BANK CODE. " + bankCode );
                                status = false;
                    }
                        
                    if ( status ) {
                        encryptedNumber = eu.encrypt(numberString.getBytes("UTF8"), 1);     //  Stays encrypted unless use is desired.

                        // A 59 prefix falls in the first-digit-5 case but outside 50 to 55, so
                        // cardType is not set for it.
                        if ( bankCode2 == 59 ) {    //  We have a country code at the beginning of the account number.
                            hasCountryCode      = true;
                        }

                        validCardNumber         = validateCardNumber ( numberString );
                    }
                    
                } else {    //  Non-digit characters in the number.
                    status              = false;                    
                }
            } else {    //  Found a number that's too short or long.
                status      = false;
            }
                    
        } catch (Exception ex ) {

            logger.exception( null, ex );
        }
        
        return status;
    }
    
    //----------------------------------------------------------------------------------------------
    private void validatePaymentString(String pData) {
        // Scores each track by its start marker ('%', ';' or '+') and the next '?', setting a
        // trackStatus bit when the track is present and not in the error form such as '%E?'. Track
        // one also needs exactly two carets. This method can set bankCard but never clears it.
        int t1Start , t1End, t2Start, t2End, t3Start, t3End;
        String track1, track2, track3;
        
        trackStatus                         = 0;
        
        // This literal is the string in which all three tracks read as errors; it gets one log
        // line and trackStatus stays 0.
        if ( pData.compareTo("%E?;E?+E?") != 0 ) {
            t1Start                         = pData.indexOf("%");
            // t1End is the first '?' anywhere in the string, so track one is expected to come
            // first.
            t1End                           = pData.indexOf("?");
            t2Start                         = pData.indexOf(";");
            t2End                           = pData.indexOf("?", t2Start );
            t3Start                         = pData.indexOf("+");
            t3End                           = pData.indexOf("?", t3Start);

            if ( t1Start > -1 && t1End > -1 ) {
                track1                      = pData.substring(t1Start, t1End + 1 );

                if ( track1.compareTo("%E?") != 0 ) {

                    // Track one must contain exactly two carets; a caret inside the name makes
                    // three, and the track is not marked good.
                    if ( GeneralUtilities.CharCount('^', track1) == 2 ) {
                        trackStatus         |= TRACK_ONE_GOOD;
                        logger.debug(null, "Track 1 read." );
                    } 
                    
                } else {
                    
                    logger.debug(null, "Read Error on Track 1." );
                }
                
                // This check runs whatever the caret count, so a B-format track with a damaged
                // name still sets bankCard.
                if ( pData.substring(t1Start + 1, t1Start + 2 ).compareTo("B") == 0 ) {
                    bankCard                = true;

                    logger.debug(null, "BANKCARD Confirmed." );
                }
            } else {
                logger.debug( null, "No Data on Track 1." );
            }

            if ( t2Start > -1 && t2End > -1 ) {
                track2                      = pData.substring(t2Start, t2End + 1 );
                if ( track2.compareTo(";E?") != 0 ) {
                    trackStatus             |= TRACK_TWO_GOOD;
                    logger.debug(null, "Track 2 read." );
                } else {
                    logger.debug( null, "Read Error on Track 2." );
                }
            } else {
                logger.debug( null, "No Data on Track 2." );
            }

            if ( t3Start > -1 && t3End > -1 ) {
                track3                      = pData.substring(t3Start, t3End + 1 );
                if ( track3.compareTo("+E?") != 0 ) {
                    trackStatus             |= TRACK_THREE_GOOD;            
                    logger.debug(null, "Track 3 read." );
                } else {
                    logger.debug( null, "Read Error on Track 3." );
                }
            } else {
                logger.debug( null, "No Data on Track 3." );
            }
        } else {
            logger.error(null, "No Readable Data." );
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean validateCardNumber(String cardnum) {
        // Runs a Luhn check from the right: the rightmost digit of each pair is added as it is,
        // and the digit to its left is doubled and reduced by 9 when above 9. For '59' the sum is
        // 9 + (10 - 9) = 10, which is valid. For an odd length such as '125', the last step pairs
        // '1' with a padding '0', giving 5 + 4 + 1 = 10, also valid. The total is kept in luhnSum.
        int luhnValue               = 0;
        int index                   = 0;
        boolean valid               = false;
        
        try {
            
            logger.method_entry_trace();
            
            //  Luhn check: walk from the rightmost digit, doubling every second digit.
            for ( index = ( cardnum.length() - 1 ); index > -1; index -= 2 ) {
                char evenDigit          = cardnum.charAt( index );

                char oddDigit           = '0';

                // At index 0 there is no digit to the left, and the '0' padding adds nothing.
                if ( (index - 1) > -1 ) {
                    oddDigit            = cardnum.charAt ( index - 1 );
                }

                int doubleOdd           = Character.getNumericValue(oddDigit) * 2;

                if ( doubleOdd > 9 ) {
                    doubleOdd -= 9;
                }

                int singleEven          = Character.getNumericValue(evenDigit);

                luhnValue               += (doubleOdd + singleEven);
            }

            luhnSum                     = luhnValue;

            // Any total divisible by 10 passes, including 0 from an empty string.
            if ( (luhnValue % 10) == 0 ) {
                valid                   = true;
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex);
        }

        return valid;
    }
    
    //----------------------------------------------------------------------------------------------
    private boolean isTestNumber() {
        // Searches the fixed list in order for an exact match with the full decrypted number, so a
        // number with spaces, or the four digits left after pciComply, never matches. A null
        // number makes compareTo throw, which is caught and gives false.
        boolean testNumber      = false;
        int i                   = 0;
        boolean done            = false;
        
        String[] testNumberArray = { "378282246310005",
                                    "371449635398431",
                                    "378734493671000",
                                    "6011111111111117",
                                    "6011000990139424",
                                    "5555555555554444",
                                    "5105105105105100",
                                    "4111111111111111",
                                    "4012888888881881",
                                    "4222222222222" };
        
        try {
            String ccNumber         = getNumber();
            
            while ( done == false ) {
                
                // i is incremented inside the comparison, so the bound check below sees the next
                // index and the loop stops after the last entry.
                if ( ccNumber.compareTo(testNumberArray[i++]) == 0 ) {
                    
                    testNumber          = true;
                    done                = true;
                }
                
                if ( i >= testNumberArray.length ) {
                
                    done                = true;
                }
            }
            
        } catch ( Exception ex ) {
            
            logger.exception(null, ex );
        }
        
        return testNumber;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isTempCard() {
        return isTempCard;
    }

    //----------------------------------------------------------------------------------------------
    public void setTempCard(boolean isTempCard) {
        // Set by processPaymentData for a swipe with no name. toXMLString does not write this
        // flag, so it does not survive an XML round trip.
        this.isTempCard = isTempCard;
    }
}
