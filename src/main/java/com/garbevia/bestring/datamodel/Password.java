/*
 * Checks a password string against a strength rule. validate returns true only when the text has
 * at least one character outside a-z, A-Z and 0-9, at least one upper-case letter and at least one
 * digit.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Password {
    /**
     * Stays null until setPswd is called. If validate runs on null, the matcher throws inside its
     * try, the shared logger records it and the result is false.
     */
    private String              pswdText = null;
    private FCSLogger           logger = null;   
    
    public Password () {
        logger = FCSLogger.getInstance();       
    }
    
    public void setPswd (String text) {
        pswdText = text;
    }
    
    public String getPswd () {
        return (pswdText);
    }
    
    public boolean validate () {
        boolean valid = false;
        
        try {
            boolean             containsSpecialCharac = false;
            boolean             isUpperCase = false;
            boolean             isDigit = false;
            Pattern             pattern = Pattern.compile("[^a-zA-Z0-9]");
            Matcher             match = pattern.matcher(pswdText);
            
            
            // One match is enough to set the flag. Any character outside ASCII letters and digits
            // counts, including a space or an accented letter.
            while (match.find()) {
                containsSpecialCharac = true;    
            }
            
            if (containsSpecialCharac) {
                char[]          charArray = pswdText.toCharArray();
                
                // Character.isUpperCase and isDigit follow Unicode, so non-ASCII capitals and
                // digits also count. For example, "Pass1!" passes, while "pass1!" fails for lack
                // of a capital.
                for (char c : charArray) {
                    if (Character.isUpperCase(c)) {
                        isUpperCase = true;
                    }
                    if (Character.isDigit(c)) {
                        isDigit = true;
                    }
                }
                
                if (isUpperCase && isDigit) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            logger.exception(null, e);
        }
        return (valid);
    }
}
