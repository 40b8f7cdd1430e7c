/*
 * Callback contract for the change calculator dialog: two forms of the positive result, one also
 * carrying the dollars received as text, plus cancellation.
 */
package com.garbevia.bestring.interfaces;

import java.util.HashMap;

public interface ChangeCalculatorDialogListener {

    public void cpcdPositiveButtonClicked(boolean isInputReceived, HashMap<String, Integer> inputMap, double cashBack);
    public void cpcdPositiveButtonClicked(boolean isInputReceived, String dollarsReceived, HashMap<String, Integer> inputMap, double cashBack);
    public void cpcdNegativeButtonClicked();
}
