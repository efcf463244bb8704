/*
 * Drives AppWebView under Robolectric through an intent carrying url, fullscreen and cache extras,
 * then checks the page it builds: the loaded URL, the JavaScript bridge named appWebView, the
 * action bar, and the alert and confirm dialogs. Helpers start the activity, dig the WebView out
 * of the content layout, call bridge methods by reflection, and record a JsResult answer in a
 * one-element array. Static fields on AppWebView and DominoQQ97AppActivity carry data between page
 * and game, so tests set or read them around bridge calls.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {

    private static final String URL = "https://game.test/page.html";

    private static AppWebView open(boolean fullscreen, String url) {
        return start(fullscreen, url).get();
    }

    /**
     * setup() runs create, start and resume; a null url leaves the extra out so the activity's
     * no-URL path can be tested.
     */
    private static ActivityController<AppWebView> start(boolean fullscreen, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebView.class)
                .putExtra("fullscreen", fullscreen).putExtra("cache", false);
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(AppWebView.class, intent).setup();
    }

    private static WebView webView(AppWebView activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the first view in the content frame; changing
        // that layout breaks every test here.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Looks up a public bridge method taking one String per argument, so sendData with one
     * argument resolves sendData(String) and getData with none resolves getData(); the bridge's
     * return value is passed back.
     */
    private static Object call(WebView webView, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("appWebView");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    /**
     * The receiver fires when the result is confirmed or cancelled and copies the outcome into
     * answer[0].
     */
    private static JsResult jsResult(final boolean[] answer) {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = result.getResult();
            }
        });
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so queued click and dismiss
     * work finishes before any assert.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensUrlWithJavaScriptBridgeAndActionBar() {
        AppWebView activity = open(false, URL);
        WebView webView = webView(activity);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("appWebView"));
        ActionBar bar = activity.getActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(activity.isFinishing());

        // Fullscreen hides the action bar, and a missing url makes the activity finish at once.
        assertFalse(open(true, URL).getActionBar().isShowing());
        assertTrue(open(false, null).isFinishing());
    }

    @Test
    public void destroyingThePageReleasesItsWebView() {
        ActivityController<AppWebView> controller = start(false, URL);
        WebView webView = webView(controller.get());
        // Walking the lifecycle to destroy must destroy the WebView and reset the static
        // actInstance to null.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(AppWebView.actInstance);
    }

    @Test
    public void javaScriptBridgeSharesDataAndScenes() throws Exception {
        AppWebView activity = open(false, URL);
        WebView webView = webView(activity);
        call(webView, "sendData", "{\"score\":3}");
        assertEquals("{\"score\":3}", DominoQQ97AppActivity.webviewData);
        // getData returns whatever the static sendData holds at the moment of the call.
        AppWebView.sendData = "{\"user\":7}";
        assertEquals("{\"user\":7}", call(webView, "getData"));

        // sceneStart loads finishJsCmd once as a javascript: URL and empties it, so the second
        // call loads nothing and the last loaded URL is unchanged.
        AppWebView.finishJsCmd = "onFinish()";
        call(webView, "sceneStart");
        assertEquals("javascript:onFinish()", shadowOf(webView).getLastLoadedUrl());
        assertEquals("", AppWebView.finishJsCmd);
        call(webView, "sceneStart");
        assertEquals("javascript:onFinish()", shadowOf(webView).getLastLoadedUrl());
        // Between sceneStart and sceneEnd the back key does not close the page; sceneEnd then
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        call(webView, "sceneEnd");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertShowsMessageAndItsButtonClosesThePage() {
        AppWebView activity = open(false, URL);
        WebView webView = webView(activity);
        boolean[] answered = {false};
        // The alert stays open with its result unanswered until the positive button, which
        // confirms the result and also finishes the activity.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, URL, "Saldo habis", jsResult(answered));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saldo habis", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(answered[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answered[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmAnswersByTheButtonPressed() {
        WebView webView = webView(open(false, URL));
        boolean[] answer = {false};
        JsResult yes = jsResult(answer);
        // Positive confirms the result; negative cancels it and dismisses the dialog; cancelling
        // the dialog itself, as the back key would, also cancels the result.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, URL, "Keluar?", yes);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer[0]);
        assertFalse(shadowOf(yes).wasCancelled());

        JsResult no = jsResult(answer);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, URL, "Keluar?", no);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(no).wasCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JsResult back = jsResult(answer);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, URL, "Keluar?", back);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(back).wasCancelled());
    }

    @Test
    public void backAndUpCloseThePageAndLinksLoadInPlace() {
        AppWebView activity = open(false, URL);
        WebView webView = webView(activity);
        // Returning true with next.html as the last loaded URL shows that links open in this same
        // WebView.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://game.test/next.html"));
        assertEquals("https://game.test/next.html", shadowOf(webView).getLastLoadedUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        AppWebView other = open(false, URL);
        // The home (up) item is consumed and finishes the page just as back does.
        assertTrue(other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(other.isFinishing());
    }
}
