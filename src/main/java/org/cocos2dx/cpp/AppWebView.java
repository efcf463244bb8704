/*
 * Hosts one full-window WebView that loads the URL passed in the launching intent and lets the
 * page talk back to the app. onCreate reads the "fullscreen" and "url" extras, applies the system
 * bar settings, then calls displayWebView, which builds, configures and loads the WebView on the
 * UI thread. The page reaches the app through the object registered as appWebView: sendData hands
 * data out, getData reads the static sendData, sceneStart runs any queued finishJsCmd and blocks
 * the back key, and sceneEnd closes the activity. The static fields are shared by all instances
 * and threads, and every touch of m_webView is posted to the UI thread.
 */
package org.cocos2dx.cpp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class AppWebView extends Activity {

    /**
     * Points at the live instance: it is set in onCreate and cleared in onDestroy only if it still
     * refers to this object, so a newer instance is never wiped. displayWebView uses it as the
     * WebView's context.
     */
    static public Activity actInstance;

    /**
     * Holds a JavaScript statement queued for the page. sceneStart runs it once and resets it, so
     * an empty string means nothing is pending.
     */
    static public String finishJsCmd = "";

    /**
     * Returned to the page by getData. It is static, so it can be set before this activity exists.
     */
    static public String sendData = "";

    private WebView m_webView = null;
    private FrameLayout m_webLayout;
    /**
     * One bridge object per activity, registered again under the name appWebView each time a
     * WebView is built.
     */
    final JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
    protected boolean isCache = false;
    /**
     * True from the page's sceneStart until sceneEnd or an alert is confirmed. While it is true,
     * onBackPressed ignores the back key, so the page decides when to close.
     */
    protected boolean isSceneShow = false;
    protected boolean isFullscreen = false;
    protected String webUrl = null;

    protected ActionBar m_actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("AppWebView", "onCreate");
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system recreated the activity from saved state. Instead of
        // rebuilding the page, it logs the saved keys and finishes, and the return stops the rest
        // of setup from running on a finishing activity.
        if (savedInstanceState != null) {
            Log.i("AppWebView", "onCreate savedInstanceState");

            for (String key : savedInstanceState.keySet()) {
                Log.i("Bundle Content", "Key=" + key + ", content=" + savedInstanceState.get(key));
            }

            this.finish();
            return;
        }

        // Ensure that these variables point to the current instance
        actInstance = this;

        // Container that each WebView is added to and removed from. It fills the content area in
        // both directions.
        m_webLayout = new FrameLayout(this);
        actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        // Must be read before resetSystemUi, which consults it.
        isFullscreen = intent.getBooleanExtra("fullscreen", false);
        resetSystemUi();
        isCache = intent.getBooleanExtra("cache", false);
        webUrl = intent.getStringExtra("url");

        // A missing url extra closes the activity. An empty string passes this check, but
        // displayWebView finishes on it instead.
        if (webUrl != null)
        {
            displayWebView(0, 0, 0, 0 , webUrl);
        }
        else {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d("AppWebView", "onResume");
        super.onResume();
        // Reapplies the bar settings on every return to the foreground, not just at creation.
        resetSystemUi();
    }

    @Override
    protected void onStop() {
        Log.d("AppWebView", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("AppWebView", "onDestroy");
        // onDestroy runs on the UI thread, so runOnUiThread inside removeWebView runs at once and
        // the WebView is destroyed before super.onDestroy.
        removeWebView();
        if (actInstance == this) {
            actInstance = null;
        }
        super.onDestroy();
    }

    private void resetSystemUi() {
        // getActionBar returns null when the theme has no action bar, and then only the fullscreen
        // flags below apply.
        m_actionBar = getActionBar();
        if (m_actionBar != null) {
            if (isFullscreen) {
                m_actionBar.hide();
            } else {
                // Enable back button
                m_actionBar.setDisplayHomeAsUpEnabled(true);
                m_actionBar.setHomeButtonEnabled(true);
            }
        }

        if (isFullscreen) {
            hideNavigationBar();
        }
    }

    /**
     * Lets the content use the display cutout (API 28+) and hides the status and navigation bars.
     */
    private void hideNavigationBar() {
        try {
            // The cutout mode exists only from API 28. On older levels only the visibility flags
            // are set.
            if ((getWindow() != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }

            // The LAYOUT_* flags let content extend under the bars, and HIDE_NAVIGATION and
            // FULLSCREEN hide them. Without an immersive flag, a touch brings the bars back until
            // the next resume reapplies this.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            ); // hide bottom status bar
        }
        catch (Exception ex){
            // Any failure is only printed, and the window keeps its normal bars.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home/up button acts as back
            case android.R.id.home:
                // Sends the up button through the same isSceneShow check as the hardware back key.
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so while a scene shows, back does nothing at all.
        if(!isSceneShow){
            this.finish();
        }
    }


    /**
     * Replaces any current WebView with a new one that fills m_webLayout, shows alert and confirm
     * calls as dialogs, keeps navigation inside the view, exposes the appWebView bridge and loads
     * url. An empty url finishes the activity instead. A null url would throw at isEmpty, which
     * onCreate avoids by checking for null first.
     */
    public void displayWebView(final int x, final int y, final int width,
            final int height, final String url) {
        // Off the UI thread, the removal is queued before the build runnable below; on the UI
        // thread it runs at once. Either way the old view is gone before the new one is added.
        removeWebView();
        
        if (url.isEmpty()) {
            this.finish();
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView = new WebView(actInstance);
                m_webLayout.addView(m_webView);
                // After addView, the FrameLayout has given the child FrameLayout.LayoutParams, so
                // this cast holds.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_webView
                        .getLayoutParams();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                m_webView.setLayoutParams(params);
                m_webView.setBackgroundColor(Color.BLACK);
                m_webLayout.setBackgroundColor(Color.BLACK);

                // Enable JavaScript to run in the web view
                WebSettings ws = m_webView.getSettings();
                ws.setJavaScriptEnabled(true);
                // Enable DOM Storage API
                ws.setDomStorageEnabled(true);
                ws.setAllowFileAccess(true);
                // Support zooming
                ws.setUseWideViewPort(true);
                ws.setLoadWithOverviewMode(true);
                ws.setSupportZoom(true);
                ws.setBuiltInZoomControls(false);
                ws.setDisplayZoomControls(false);

                // The mixed-content setting exists only from API 21. It lets https pages load http
                // resources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                ws.setDefaultTextEncodingName("UTF-8");

                m_webView.setWebChromeClient(new WebChromeClient() {

                    // Shows the page's alert() as a dialog that cannot be cancelled. The key
                    // listener consumes every key, so only the button closes it. Confirming
                    // releases the script, clears isSceneShow and finishes the activity. Returning
                    // true tells the WebView the alert was handled here.
                    public boolean onJsAlert(WebView view, String url,
                            String message, final JsResult result) {
                        Log.v("onJsAlert", "START " + url + " . " + message);
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                view.getContext());
                        b.setTitle("petunjuk").setMessage(message)
                                .setPositiveButton("konfirmasi", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                        isSceneShow = false;
                                        AppWebView.this.finish();
                                    }
                                });
                        b.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog,
                                    int keyCode, KeyEvent event) {
                                Log.v("onJsAlert", "keyCode==" + keyCode
                                        + "event=" + event);
                                return true;
                            }
                        });
                        b.setCancelable(false);
                        b.create().show();

                        return true;
                    }

                    // Each path resolves the result exactly once. The positive button makes
                    // confirm() return true, while the negative button or cancelling makes it
                    // return false, so the page's script never stays blocked.
                    @Override
                    public boolean onJsConfirm(WebView view, String pageUrl,
                            String message, final JsResult result) {
                        Log.v("onJsConfirm", "START " + url + " . " + message);
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                view.getContext());
                        b.setTitle("petunjuk").setMessage(message)
                                .setPositiveButton("konfirmasi", new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                    }
                                })
                                .setNegativeButton("cancel", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url) {
                        Log.d("view ", " shouldOverrideUrlLoading" + url);
                        view.loadUrl(url);
                        return true;
                    }
                });

                Log.d("displayWebView openUrl", url);

                // Bind javascriptInterface used to receive web callback messages
                m_webView.addJavascriptInterface(myJavaScriptInterface,
                        "appWebView");

                // Load Web Resource
                m_webView.loadUrl(url);
                //  Get the focus, touch the interface after the loading is successful
                m_webView.requestFocus();
            }
        });
    }

    /**
     * Needs a WebView to exist; unlike callJs, it does not check m_webView for null.
     */
    public void updateURL(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(url);
            }
        });
    }

    /**
     * Detaches the view before destroying it, then nulls the field so later calls see no WebView.
     * Repeated calls do nothing.
     */
    public void removeWebView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webLayout.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread, which is
     * why anything touching the view goes through callJs.
     */
    private final class JavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Get data from webview
         */
        @JavascriptInterface
        public void sendData(String data) {
            Log.i("WVWebChromeClient", "linkin in sendData " + data);
            // Passes the page's string to a static webviewData field on another activity class.
            DominoQQ97AppActivity.webviewData = data;
        }

        /**
         * Data send to app
         */
        @JavascriptInterface
        public String getData() {
            // Returns an empty string unless other code has set sendData.
            return sendData;
        }

        /**
         * Send in-app purchase data to webview
         */
        @JavascriptInterface
        public String getSkuDetail() {
            return "";
        }

        @JavascriptInterface
        public void sceneStart() {
            Log.i("WVWebChromeClient", "linkin in sceneStart");

            // The queued command is sent once and then cleared, so a later sceneStart does not
            // repeat it. callJs captured the string, so clearing it here does not affect the
            // posted call.
            if (finishJsCmd.length() > 0) {
                Log.i("WVWebChromeClient", finishJsCmd);
                callJs(finishJsCmd);
                finishJsCmd = "";
            }

            isSceneShow = true;

        }

        @JavascriptInterface
        public void sceneEnd() {
            Log.i("WVWebChromeClient", "linkin in backMainActivity");
            isSceneShow = false;
            // Finishing leads to onDestroy, which tears down the WebView.
            AppWebView.this.finish();
        }

        /**
         * Purchase product events
         *
         * @param googleproductId
         * @param callFunction
         */
        @JavascriptInterface
        public void payForProduct(String googleproductId, String callFunction) {
        }

        @JavascriptInterface
        public void sendEvent(String event, String analyticData) {
        }

    }

    /**
     * Runs a statement in the current page by loading it as a javascript: URL on the UI thread,
     * for example "f(1)" becomes "javascript:f(1)". jsCmd is a format argument, so a % inside it
     * is copied as is. The call is dropped when no WebView exists.
     */
    public void callJs(final String jsCmd) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.loadUrl(String.format("javascript:%s", jsCmd));
                }
            }
        });
    }

    public void displayCacheWebview(final String jCacheInfo) {
    }
}
