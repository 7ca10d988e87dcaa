/*
 * Checks under Robolectric that the DeviceLocale plugin answers getDeviceLocale with the currency
 * code of the current locale. Locales are switched between calls with
 * RuntimeEnvironment.setQualifiers. Each call starts a fresh App, so the activity and plugin see
 * the qualifiers in force at that moment, and the first result the Callback recorded is read.
 */
package com.dalrotia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetra.app.App;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocaleTest {

    /**
     * Runs getDeviceLocale with an empty JSON argument array and returns the message of its first
     * result. It fails unless execute accepted the action and that result is OK.
     */
    private static String currencyCode() throws Exception {
        App.Callback callback = new App.Callback();
        assertTrue(new App().plugin("DeviceLocale").execute("getDeviceLocale", "[]", callback));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
        return callback.results.get(0).getStrMessage();
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void getDeviceLocaleGivesTheCurrencyOfTheDevicesLocale() throws Exception {
        assertEquals("USD", currencyCode());
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("EUR", currencyCode());
    }

    @Test
    public void aLocaleWithNoCurrencyGivesAnError() throws Exception {
        // Both qualifier sets must give the same error. Reading results.get(0) is sound because
        // each pass builds a new Callback.
        for (String qualifiers : new String[] {"en", "en-rAQ"}) { // no country; a country with no currency
            RuntimeEnvironment.setQualifiers(qualifiers);
            App.Callback callback = new App.Callback();
            assertTrue(new App().plugin("DeviceLocale").execute("getDeviceLocale", "[]", callback));
            assertEquals(PluginResult.Status.ERROR.ordinal(), callback.results.get(0).getStatus());
            assertEquals("Currency code not found", callback.results.get(0).getStrMessage());
        }
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        CordovaPlugin plugin = new App().plugin("DeviceLocale");
        // An unknown action makes execute return false rather than send a result.
        assertFalse(plugin.execute("getCurrency", "[]", new App.Callback()));
    }
}
