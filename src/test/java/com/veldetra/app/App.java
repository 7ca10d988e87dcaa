/*
 * Builds a MainActivity through Robolectric's lifecycle and reaches plugins through the
 * PluginManager of the SystemWebView with id 100, so tests exercise the plugins as the app
 * registers them. Callback replaces the page-facing channel: every PluginResult sent is kept in
 * order in results for tests to inspect.
 */
package com.veldetra.app;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;

/** Starts the app as Android does and hands out its plugins as Cordova's PluginManager does. */
public final class App {

    /**
     * setup() drives the activity through create, start and resume, so onCreate has run before any
     * plugin is looked up.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The plugin that config.xml registers under the feature name service. */
    public CordovaPlugin plugin(String service) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** A callback that keeps what the plugin sends to the page. */
    public static final class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }
}
