/*
 * Answers the Cordova action getDeviceLocale with the ISO 4217 currency code for the country of
 * the device's current locale. execute routes only that action to getPhoneLocale, which looks up
 * the Currency and settles the callback with the code or with an error message.
 */
package com.dalrotia.cordova;

import java.util.Currency;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceLocale extends CordovaPlugin {

    /**
     * Executes the request.
     *
     * @return          True if the action was valid.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getDeviceLocale")) {
            getPhoneLocale(callbackContext);
            return true;
        }
        return false;
    }

    private void getPhoneLocale(CallbackContext callbackContext) {
        Locale current = cordova.getActivity().getResources().getConfiguration().locale;
        Currency currency = null;
        try {
          currency = Currency.getInstance(current);
        } catch (IllegalArgumentException err) { // the locale has no country, or none that ISO 3166 knows
        }
        String currencyCode = currency != null ? currency.getCurrencyCode() : null;
        // A missing or empty code goes to the error callback, so JavaScript never receives an
        // empty string as success.
        if(currencyCode != null && currencyCode.length() > 0) {
          callbackContext.success(currencyCode);
        } else {
          callbackContext.error("Currency code not found");
        }
    }
}
