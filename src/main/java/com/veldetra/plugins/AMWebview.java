/*
 * Lays a second WebView over the Cordova activity and relays what happens in it back to
 * JavaScript. execute dispatches each action to a private method that posts a Runnable to the UI
 * thread, where all view work must run. open builds the RelativeLayout and WebView kept in the
 * shared layout and view fields, and every later action reads those fields, so open must run
 * first. AMWebviewClient and PostMessageInterface send page, navigation and message events as OK
 * results with keepCallback set, so the callback given to open keeps receiving them.
 */
package com.veldetra.plugins;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AMWebview extends CordovaPlugin implements AMWebViewConstants {

  /**Member fields**/

  private String urlToLoad;
  /**
   * The WebView made by the latest open, replaced on each open and read by the other actions on
   * the UI thread.
   */
  private WebView view;
  private Toast toast;
  /**
   * Container added over the activity's content that holds view; when set, open first removes the
   * earlier overlay.
   */
  private RelativeLayout layout;

  /**Member methods**/

  public String getUrlToLoad() {
    return urlToLoad;
  }

  /**
   * Stores the URL given to open; refresh reloads it, and shouldOverrideUrlLoading takes its host
   * as the domain whose links stay in the overlay.
   */
  public void setUrlToLoad(String urlToPass) {
    urlToLoad = urlToPass;
  }

  /**
   * Returns false only for an unknown action, which Cordova reports to JavaScript as an invalid
   * action; a missing or mistyped argument escapes as JSONException. Only open, close and
   * showAlert keep a callback for later results.
   */
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    boolean actionValid = true;
    if ("open".equals(action)){
      String urlToLoad = args.getString(0);
      this.setUrlToLoad(urlToLoad);
      this.open(urlToLoad, callbackContext);
    } else if ("close".equals(action)) {
      this.close(callbackContext);
    } else if ("refresh".equals(action)) {
      // args.get(0) gives JSONObject.NULL for a JSON null, and JSONObject.NULL.equals(null) is
      // true, so a null argument means a soft reload.
      if(args.get(0).equals(null)) {
        this.refresh(false);
      } else {
        boolean isForce = args.getBoolean(0);
        this.refresh(isForce);
      }
    } else if ("showToast".equals(action)) {
      String toastMsg = args.getString(0);
      this.showToast(toastMsg);
    } else if ("showAlert".equals(action)) {
      // The one object argument must hold message, cancelBtnText and doneBtnText; getString throws
      // JSONException if any is missing.
      String alertMsg = args.getJSONObject(0).getString("message");
      String cancelBtnText = args.getJSONObject(0).getString("cancelBtnText");
      String doneBtnText = args.getJSONObject(0).getString("doneBtnText");
      this.showAlert(alertMsg, cancelBtnText, doneBtnText, callbackContext);
    } else if ("show".equals(action)) {
      this.show();
    } else if ("hide".equals(action)) {
      this.hide();
    } else if ("goBack".equals(action)) {
      this.goBack();
    } else if ("executeScript".equals(action)) {
      String javascript = args.getString(0);
      this.executeScript(javascript);
    } else {
      actionValid = false;
    }

    return actionValid;

  }

  /**
   * The callback given here lives as long as the overlay: the client and script interface made in
   * the Runnable send every later event through it.
   */
  private void open(String urlToOpen, CallbackContext callbackContext) {
    final String url = urlToOpen;
    final CallbackContext passedCallback = callbackContext;

    Runnable runnable = new Runnable() {
      public void run() {
        // release the webview of an earlier open
        if (layout != null) {
          removeOverlay();
        }
        // create layout and webview
        layout = new RelativeLayout(cordova.getActivity());
        view = new WebView(layout.getContext());
        // The client reads urlToLoad when links are followed, so execute stores the URL before
        // calling open.
        WebViewClient client = new AMWebviewClient(view, passedCallback);

        // configure webview settings
        view.setWebViewClient(client);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);
        // Exposes PostMessageInterface to page scripts as window.android, so a page calls
        // android.postMessage(json, origin) to reach Cordova.
        view.addJavascriptInterface(new PostMessageInterface(cordova.getActivity(), passedCallback), "android");

        // handle when hard back button is pressed by user
        View.OnKeyListener keyListener = new View.OnKeyListener()
        {
            // Consumes a back key press only while the overlay has history; otherwise it returns
            // false and the key goes on to the activity. Only ACTION_DOWN is checked, so the
            // matching up event is never consumed.
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    WebView web = (WebView)v;

                    switch( keyCode )
                    {
                        case KeyEvent.KEYCODE_BACK:
                            if( web.canGoBack() )
                            {
                                web.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        };
        view.setOnKeyListener(keyListener);

        // allow webview to accept cookies, including third-party ones where supported
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
          // From Lollipop third-party cookies are off by default for each WebView and must be
          // enabled per view; earlier versions only have the global switch.
          CookieManager.getInstance().setAcceptThirdPartyCookies( view, true );
        }
        else {
          CookieManager.getInstance().setAcceptCookie(true);
        }

        // load specified url
        view.loadUrl(url);

        // size the webview to the screen, leaving room at the top and bottom
        Display display = ((WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
        // Density times 160 gives dots per inch, so the fractions below are lengths in inches; at
        // density 2.0, dpi is 320.
        int dpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        // Height is the screen height less a 0.275 inch top gap and a 0.175 inch bottom gap: at
        // dpi 320 that is 88 and 56 pixels, so a 1920 pixel tall screen gives 1776.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height - (int)(0.275 * dpi) - (int)(0.17500000000000002 * dpi));
        // The top margin equals the top gap, so at dpi 320 the view starts 88 pixels down and ends
        // 56 pixels above the bottom.
        params.setMargins(0, (int) (0.275 * dpi), 0, 0);

        view.setLayoutParams(params);
        layout.addView(view);
        // addContentView lays the full-size layout over the existing Cordova content rather than
        // replacing it, which is why removeOverlay finds it under android.R.id.content.
        cordova.getActivity().getWindow().addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      }
    };
    // execute returns before this runs, so the overlay does not exist yet when open returns.
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * The close event goes to the callback of this close call, not the one from open, and that
   * callback is kept open for more results.
   */
  private void close(CallbackContext callbackContext) {

    final CallbackContext passedCallback = callbackContext;

    Runnable runnable = new Runnable() {
      public void run() {
        try {
          layout.removeView(view);
          removeOverlay();
          JSONObject closeJsonResult = new JSONObject();

          closeJsonResult.put("type", "close");
          PluginResult result = new PluginResult(PluginResult.Status.OK, closeJsonResult);
          result.setKeepCallback(true);
          passedCallback.sendPluginResult(result);

        } catch (JSONException err) {
          Log.d("AMWebview", "Error sending plugin result");
        }

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  // takes the layout out of the activity's content view and frees its webview
  private void removeOverlay() {
    ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).removeView(layout);
    // The WebView is destroyed after it is detached and must not be used again until the next open
    // replaces it.
    view.destroy();
  }

  /**
   * A forced refresh loads the URL first given to open and drops any navigation since; otherwise
   * the page in view reloads itself through a javascript: URL and stays on the current page.
   */
  private void refresh(Boolean isForce) {

    final String webviewUrl = getUrlToLoad();
    final Boolean shouldForce = isForce;

    Runnable runnable = new Runnable() {
      public void run() {
        if (shouldForce != null && shouldForce.equals(true)) {
          view.loadUrl(webviewUrl);
        } else {
          view.loadUrl("javascript:window.location.reload( true )");
        }

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * Takes its context from layout, so it needs an overlay from open.
   */
  private void showToast(String message) {

    final String toastMsg = message;

    Runnable runnable = new Runnable() {
      public void run() {
        toast = Toast.makeText(layout.getContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * Builds a two-button dialog whose choice is sent to this call's callback as onAlertClick with
   * alertType done or cancel; closing the dialog any other way sends nothing.
   */
  private void showAlert(String message, String cancelBtnText, String doneBtnText, CallbackContext callbackContext) {

    final String alertMsg = message;
    final CallbackContext passedCallback = callbackContext;
    final String doneBtnString = doneBtnText;
    final String cancelBtnString = cancelBtnText;

    Runnable runnable = new Runnable() {
      public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity()).create();
        alertDialog.setMessage(alertMsg);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, doneBtnString,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

            try {
              JSONObject alertDoneJsonResult = new JSONObject();

              alertDoneJsonResult.put("type", "onAlertClick");
              alertDoneJsonResult.put("alertType", "done");
              PluginResult result = new PluginResult(PluginResult.Status.OK, alertDoneJsonResult);
              result.setKeepCallback(true);
              passedCallback.sendPluginResult(result);

            } catch (JSONException err) {
              Log.d("AMWebview", "Error sending plugin result");
            }

          }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelBtnString,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

            try {
              JSONObject alertCancelJsonResult = new JSONObject();

              alertCancelJsonResult.put("type", "onAlertClick");
              alertCancelJsonResult.put("alertType", "cancel");
              PluginResult result = new PluginResult(PluginResult.Status.OK, alertCancelJsonResult);
              result.setKeepCallback(true);
              passedCallback.sendPluginResult(result);

            } catch (JSONException err) {
              Log.d("AMWebview", "Error sending plugin result");
            }

          }
        });

        alertDialog.show();

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  private void show() {

    Runnable runnable = new Runnable() {
      public void run() {
        view.setVisibility(View.VISIBLE);

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * INVISIBLE keeps the view's space and its loaded page, and show reverses it; the layout stays
   * in the content view.
   */
  private void hide() {

    Runnable runnable = new Runnable() {
      public void run() {
        view.setVisibility(View.INVISIBLE);

      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * Does nothing when the overlay has no history, whereas the back key handler then passes the key
   * on.
   */
  private void goBack() {

    Runnable runnable = new Runnable() {
      public void run() {
        if (view.canGoBack()) {
          view.goBack();
        }
      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  /**
   * The script's result is discarded, since evaluateJavascript gets no callback; before KitKat the
   * script runs as a javascript: URL in the current page.
   */
  private void executeScript(String javascript) {

    final String script = javascript;

    Runnable runnable = new Runnable() {
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // evaluateJavascript is available from API 19
          view.evaluateJavascript(script, null);
        } else {
          view.loadUrl("javascript:" + script);
        }
      }
    };
    this.cordova.getActivity().runOnUiThread(runnable);

  }

  private static String getDomainName(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String domain = uri.getHost();
    return domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
  }

  /**
   * Matches the host case-insensitively against the domain or any subdomain: with example.com,
   * EXAMPLE.com and shop.example.com match, but badexample.com does not because of the leading
   * dot. A null or empty domain, or a URL with no host, never matches.
   */
  private static boolean isHostInDomain(String url, String domain) {
    String host = Uri.parse(url).getHost();
    if (host == null || domain == null || domain.length() == 0) {
      return false;
    }
    host = host.toLowerCase(Locale.US);
    String base = domain.toLowerCase(Locale.US);
    return host.equals(base) || host.endsWith("." + base);
  }

  /** Member classes **/

  public class AMWebviewClient extends WebViewClient {

    WebView webView;
    CallbackContext callbackContext;

    /**
     * The callback here is the one from open; every page event goes to it as an OK result kept
     * open for more.
     */
    public AMWebviewClient(WebView view, CallbackContext context) {
        webView = view;
        callbackContext = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      try {
        JSONObject openStartJsonResult = new JSONObject();

        // loadstart is sent for each page load in this view, including reloads and links kept
        // inside the domain.
        openStartJsonResult.put("type", "loadstart");
        PluginResult result = new PluginResult(PluginResult.Status.OK, openStartJsonResult);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

      } catch (JSONException e ) {
        Log.d("AMWebview", "URI passed in has caused a JSON error.");
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      try {
        JSONObject openEndJsonResult = new JSONObject();

        openEndJsonResult.put("type", "loadend");
        PluginResult result = new PluginResult(PluginResult.Status.OK, openEndJsonResult);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

      } catch (JSONException e) {
        Log.d("AMWebview", "Should never happen");
      }
    }

    /**
     * This overload is only called from Android 6.0, and also for failed subresources, so
     * loaderror may arrive while the main page still loads.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      try {
        JSONObject openErrorJsonResult = new JSONObject();

        openErrorJsonResult.put("type", "loaderror");
        PluginResult result = new PluginResult(PluginResult.Status.OK, openErrorJsonResult);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

      } catch(JSONException e) {
        Log.d("AMWebview", "Should never happen");
      }
    }

    /**
     * Returning true stops the WebView's own navigation: links in the domain are loaded here and
     * others are handed to an app through ACTION_VIEW. If the opened URL cannot be parsed, it
     * returns false and the WebView follows the link itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean result = false;

      try {
        String urlDomain = getDomainName(getUrlToLoad());

        // will load manually in current instance if url host is within the domain that we want
        if(isHostInDomain(url, urlDomain)) {
          view.loadUrl(url);
        } else { // otherwise use intent, when an app can take it
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          try {
            // A link that no app can handle is logged and dropped, and the overlay stays on its
            // current page.
            cordova.getActivity().startActivity(intent);
          } catch (ActivityNotFoundException err) {
            Log.d("AMWebview", "No app to open " + url);
          }
        }

        result = true;
      } catch (URISyntaxException err) {
        Log.d("AMWebview", "Error with " + url + ": " + err.toString());
      }

      return result;
    }

    /**
     * Reports every new history entry, reloads included, as onNavigation with the url, which is
     * how JavaScript learns the current address.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);

      try {
        JSONObject onNavigationJsonResult = new JSONObject();

        onNavigationJsonResult.put("type", "onNavigation");
        onNavigationJsonResult.put("url", url);
        PluginResult result = new PluginResult(PluginResult.Status.OK, onNavigationJsonResult);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

      } catch (JSONException err) {
        Log.d("AMWebview", "Error sending plugin result");
      }

    }

  }

  /* Js Interface class to send message from InApp to Cordova */
  public class PostMessageInterface {

    Context mContext;
    CallbackContext callbackContext;

      /** Instantiate the interface and set the context */
      PostMessageInterface(Context c, CallbackContext context) {
        mContext = c;
        callbackContext = context;
      }

      /**
       * Page scripts call this on a WebView background thread, not the UI thread. message must be
       * the text of a JSON object; its fields are forwarded with type set to onMessage, replacing
       * any type it had, and bad JSON is only logged.
       */
      @JavascriptInterface
      public void postMessage(String message, String origin) {
        try {
          JSONObject postMessageObj = new JSONObject(message);

          postMessageObj.put("type", "onMessage");
          PluginResult result = new PluginResult(PluginResult.Status.OK, postMessageObj);
          result.setKeepCallback(true);
          callbackContext.sendPluginResult(result);

        } catch (JSONException err) {
          Log.d("AMWebview", "Error sending plugin result");
        }
      }
  }

}
