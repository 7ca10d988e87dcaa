/*
 * Exercises the AMWebview plugin on a 400 by 700 dp xhdpi screen. Before each test the app starts
 * and the plugin opens a fixed URL; the tests then drive the plugin's actions and the opened
 * WebView's client, JavaScript interface and key listener. Results are read from App.Callback
 * lists, and the open callback keeps receiving page events, so each event must be OK and keep the
 * callback alive.
 */
package com.veldetra.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetra.app.App;

import java.lang.reflect.Proxy;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AMWebviewTest {

    private static final String URL = "https://www.example.com/start";

    /**
     * State is rebuilt by openThePage before every test: opened is the callback given to open, and
     * web is the WebView that open added.
     */
    private App app;
    private CordovaPlugin plugin;
    private App.Callback opened;
    private WebView web;

    @Before
    public void openThePage() throws Exception {
        app = new App();
        plugin = app.plugin("AMWebview");
        opened = new App.Callback();
        // The URL is passed as a raw JSON array string, the form execute takes here.
        assertTrue(plugin.execute("open", "[\"" + URL + "\"]", opened));
        // Drains the main looper so the views that open adds are in place before lastOpened looks
        // for them.
        ShadowLooper.idleMainLooper();
        web = lastOpened();
    }

    /**
     * Finds the newest WebView by taking the last child of the activity's content frame and then
     * that child's first child, so each open must add a container that holds its WebView first.
     */
    private WebView lastOpened() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Runs an action and drains the main looper so any UI work it queued is done, returning
     * whether execute accepted the action.
     */
    private boolean exec(String action, String rawArgs, App.Callback callback) throws JSONException {
        boolean valid = plugin.execute(action, rawArgs, callback);
        ShadowLooper.idleMainLooper();
        return valid;
    }

    private boolean exec(String action, String rawArgs) throws JSONException {
        return exec(action, rawArgs, new App.Callback());
    }

    /**
     * Returns the newest result as JSON, failing unless it is OK and keeps the callback.
     */
    private static JSONObject last(App.Callback callback) throws JSONException {
        PluginResult result = callback.results.get(callback.results.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void openShowsAConfiguredWebViewBetweenTheBarsAndReportsPageEvents() throws Exception {
        assertTrue(web != app.activity.findViewById(100));
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("android"));
        // xhdpi: 320 dots an inch, so 88 px above and 56 px below on an 800 x 1400 px screen
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        // 800 px is the full 400 dp width at xhdpi's 2 pixels per dp.
        assertEquals(800, params.width);
        assertEquals(88, params.topMargin);
        // The measured height is 1400 - 88 - 56 = 1256 px, the screen height less both margins.
        assertEquals(1400 - 88 - 56, web.getMeasuredHeight());

        // Calls the client's callbacks directly; each must send one event with the matching type
        // on the open callback.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, URL, null);
        assertEquals("loadstart", last(opened).getString("type"));
        client.onPageFinished(web, URL);
        assertEquals("loadend", last(opened).getString("type"));
        // A dynamic proxy implements WebResourceRequest and answers false to each call, and the
        // error is null; the client must still report loaderror.
        client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false), null);
        assertEquals("loaderror", last(opened).getString("type"));
        client.doUpdateVisitedHistory(web, "https://www.example.com/next", false);
        assertEquals("onNavigation", last(opened).getString("type"));
        assertEquals("https://www.example.com/next", last(opened).getString("url"));
    }

    @Test
    public void linksInTheOpenedDomainStayAndOthersGoToAnIntent() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links to example.com, and to a subdomain written in upper case, stay in this WebView and
        // start no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.EXAMPLE.com/b"));
        assertEquals("https://shop.EXAMPLE.com/b", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // notexample.com ends with the same letters but is another domain, so it goes to a VIEW
        // intent and the WebView keeps its last URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://notexample.com/c"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://notexample.com/c", intent.getDataString());
        assertEquals("https://shop.EXAMPLE.com/b", shadowOf(web).getLastLoadedUrl());

        // With activity checking on, starting an intent that no activity resolves fails; the
        // client must still return true, not throw, and start nothing.
        shadowOf(app.activity.getApplication()).checkActivities(true); // no app here takes a link
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        shadowOf(app.activity.getApplication()).checkActivities(false);

        assertTrue(exec("open", "[\"file:///android_asset/www/index.html\"]")); // a url with no host
        WebView local = lastOpened();
        // With no host to match, even a link to the first page's domain leaves through an intent.
        assertTrue(shadowOf(local).getWebViewClient().shouldOverrideUrlLoading(local, "https://www.example.com/d"));
        assertEquals("https://www.example.com/d", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void postMessageSendsTheJsonFieldsAndIgnoresOtherText() throws Exception {
        // The object registered as android is the plugin's PostMessageInterface, called here as
        // the page's script would call it.
        AMWebview.PostMessageInterface android = (AMWebview.PostMessageInterface) shadowOf(web).getJavascriptInterface("android");
        // Each field of the posted JSON object must appear in the onMessage event beside type.
        android.postMessage("{\"item\":\"cart\",\"count\":3}", "https://www.example.com");
        JSONObject message = last(opened);
        assertEquals("onMessage", message.getString("type"));
        assertEquals("cart", message.getString("item"));
        assertEquals(3, message.getInt("count"));
        int sent = opened.results.size();
        // Text that fails to parse must add no result at all, not even an error.
        android.postMessage("not json", "https://www.example.com");
        assertEquals(sent, opened.results.size());
    }

    @Test
    public void closeRemovesTheWebView() throws Exception {
        ViewGroup layout = (ViewGroup) web.getParent();
        App.Callback closed = new App.Callback();
        assertTrue(exec("close", "[]", closed));
        assertEquals(0, layout.getChildCount());
        assertEquals("close", last(closed).getString("type"));
    }

    @Test
    public void refreshLoadsTheOpenedUrlOrReloadsByScript() throws Exception {
        // Navigating elsewhere first shows that refresh with true loads the URL given to open, not
        // the current page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/other");
        assertTrue(exec("refresh", "[true]"));
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(exec("refresh", "[false]"));
        assertEquals("javascript:window.location.reload( true )", shadowOf(web).getLastLoadedUrl());
        // Resetting the last URL to the opened one makes the next check show that null also
        // reloads by script.
        web.loadUrl(URL);
        assertTrue(exec("refresh", "[null]"));
        assertEquals("javascript:window.location.reload( true )", shadowOf(web).getLastLoadedUrl());
        // An empty argument array throws JSONException out of execute rather than returning false.
        assertThrows(JSONException.class, () -> exec("refresh", "[]"));
    }

    @Test
    public void showToastShowsAShortToast() throws Exception {
        assertTrue(exec("showToast", "[\"Saved to your list\"]"));
        assertEquals("Saved to your list", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void showAlertShowsTheTextsAndSendsTheButtonPressed() throws Exception {
        App.Callback alerts = new App.Callback();
        // The single argument is an object whose message, doneBtnText and cancelBtnText become the
        // dialog's message, positive button and negative button.
        assertTrue(exec("showAlert", "[{\"message\":\"Leave the shop?\",\"cancelBtnText\":\"Stay\",\"doneBtnText\":\"Leave\"}]", alerts));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave the shop?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Leave", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drained after the click so any queued work has run before the result is read; the dialog
        // must also be dismissed.
        ShadowLooper.idleMainLooper();
        assertEquals("onAlertClick", last(alerts).getString("type"));
        assertEquals("done", last(alerts).getString("alertType"));
        assertFalse(dialog.isShowing());

        // Later alerts send their result on the callback given to them, and the negative button
        // reports cancel.
        assertTrue(exec("showAlert", "[{\"message\":\"Leave?\",\"cancelBtnText\":\"No\",\"doneBtnText\":\"Yes\"}]", alerts));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", last(alerts).getString("alertType"));

        // Leaving out doneBtnText makes execute throw JSONException.
        assertThrows(JSONException.class, () -> exec("showAlert", "[{\"message\":\"Leave?\",\"cancelBtnText\":\"No\"}]"));
    }

    @Test
    public void hideAndShowChangeTheWebViewsVisibility() throws Exception {
        assertTrue(exec("hide", "[]"));
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(exec("show", "[]"));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void goBackAndTheBackKeyGoBackOnlyWithHistory() throws Exception {
        // The WebView's key listener is read by reflection from View's private listener fields,
        // since View offers no getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(exec("goBack", "[]"));
        // Without history, the back key is not consumed, so onKey returns false, and neither it
        // nor goBack calls WebView.goBack.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // Once the shadow reports history, goBack and the back key each call WebView.goBack once
        // (count 1, then 2), and the key reports itself handled.
        shadowOf(web).setCanGoBack(true);
        assertTrue(exec("goBack", "[]"));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void executeScriptEvaluatesTheScript() throws Exception {
        assertTrue(exec("executeScript", "[\"document.title = 'Basket'\"]"));
        // The script is passed to evaluateJavascript unchanged.
        assertEquals("document.title = 'Basket'", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        assertFalse(exec("reload", "[]"));
    }
}
