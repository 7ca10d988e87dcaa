/*
 * Verifies that starting the app loads the bundled launch page into the view with id 100 and
 * registers both plugins under their feature names.
 */
package com.veldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalrotia.cordova.DeviceLocale;
import com.veldetra.plugins.AMWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaLoadsTheLaunchPageAndRegistersBothPlugins() {
        App app = new App();
        // Runs the tasks queued on the main looper so the work started by onCreate has finished
        // before the URL is checked.
        ShadowLooper.idleMainLooper();
        WebView cordovaView = app.activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(cordovaView).getLastLoadedUrl());
        assertTrue(app.plugin("DeviceLocale") instanceof DeviceLocale);
        assertTrue(app.plugin("AMWebview") instanceof AMWebview);
    }
}
