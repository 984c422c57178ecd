/*
 * Robolectric tests of the Java bridges the engine calls, run against the game activity that the
 * Start.Game rule supplies: device info lookups, opening URLs, the text input overlay, the abort
 * dialog and the web view overlay. Calls into the engine are checked through the lines Start
 * records, read with awaitEngine and engineLines.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.List;

import jp.Fenrano.brs.trial.AndriodAppActivity;
import jp.Fenrano.brs.trial.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppBridgesTest {
    @Rule
    public final Start.Game game = new Start.Game();

    /**
     * Returns the next activity intent the game started, or null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(game.get()).getNextStartedActivity();
    }

    @Test
    public void deviceInfoByName() {
        assertEquals(Build.VERSION.RELEASE, AppDeviceInfo.getDeviceInfo("VERSION.RELEASE"));
        assertEquals(Build.PRODUCT, AppDeviceInfo.getDeviceInfo("PRODUCT"));
        // MODEL comes back as the empty string, unlike the two fields above.
        assertEquals("", AppDeviceInfo.getDeviceInfo("MODEL"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        assertEquals(0, AppIntent.openUrl("https://example.com/news"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void textInputOpensOverTheGameAndEnterCloses() {
        // The second argument caps the text length: below, 11 typed letters come back to the
        // engine as their first 8.
        AndroidApp.processImeOnMainThread(0, 8, "名前", 100, 50, 200, 40);
        assertEquals("imeStarted 名前", Start.awaitEngine("imeStarted"));
        // The input grid is placed over the game inside the shared frame layout.
        assertTrue(AndroidApp.gridLayout_.getParent() == AndroidApp.frameLayout_);
        assertEquals(20, AndroidApp.gridLayout_.getColumnCount());
        AndroidApp.editText_.setText("abcdefghijk");
        AndroidApp.editText_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("imeFinished abcdefgh", Start.awaitEngine("imeFinished"));
        // After Enter the grid is dropped and the frame holds just one child again.
        assertNull(AndroidApp.gridLayout_);
        assertEquals(1, AndroidApp.frameLayout_.getChildCount());

        // A box as large as the frame spans the whole grid.
        AndroidApp.processImeOnMainThread(0, 8, "", 0, 0, AndroidApp.frameLayout_.getWidth(), AndroidApp.frameLayout_.getHeight());
        assertEquals(AndroidApp.gridLayout_, AndroidApp.editText_.getParent());
        // engineLines keeps every imeStarted line in order, the empty text included.
        assertEquals(List.of("名前", ""), Start.engineLines("imeStarted "));
    }

    @Test
    public void abortShowsTheMessageEndsTheLoopAndOkFinishes() {
        // The render thread's AndroidApp is reached through private fields because
        // abortWithMessage takes the app object.
        Object renderThread = ReflectionHelpers.getStaticField(AndriodAppActivity.class, "renderThread_");
        AndroidApp app = ReflectionHelpers.getField(renderThread, "app");
        AndroidApp.abortWithMessage(app, "データが壊れています");
        assertTrue(app.isAbort());
        Start.awaitEngine("BrsExit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("データが壊れています", shadowOf(dialog).getMessage().toString());
        // OK on the message dialog finishes the activity once the main looper has run the posted
        // work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void webViewOverlay() {
        AppWebView overlay = new AppWebView();
        WebView webView = ReflectionHelpers.getField(overlay, "webView_");
        overlay.loadUrl("http://127.0.0.1/info.html");
        assertEquals("http://127.0.0.1/info.html", shadowOf(webView).getLastLoadedUrl());
        // Taken as x, y, width and height: the view gets width 300 and top margin 20.
        overlay.setRect(10, 20, 300, 200);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(20, params.topMargin);
        overlay.setUseCache(false);
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        overlay.setVisible(false);
        assertEquals(View.GONE, webView.getVisibility());
        overlay.clearCache(true);
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web and javascript: URLs stay in the view; the native:, browser: and market: schemes are
        // taken over.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "javascript:void(0)"));
        // native: passes the rest of the URL, here "close", to the engine as a nativeCall.
        assertTrue(client.shouldOverrideUrlLoading(webView, "native:close"));
        assertEquals("nativeCall close", Start.awaitEngine("nativeCall"));
        // browser: opens the URL after the prefix outside the app, while market: URLs are opened
        // whole.
        assertTrue(client.shouldOverrideUrlLoading(webView, "browser:https://example.com/shop"));
        assertEquals("https://example.com/shop", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", nextStarted().getDataString());

        // An error during the load is remembered and reported with the finish as error=1.
        client.onReceivedError(webView, -2, "host lookup", "http://127.0.0.1/info.html");
        client.onPageFinished(webView, "http://127.0.0.1/info.html");
        assertEquals("loadFinish error=1", Start.awaitEngine("loadFinish"));

        overlay.destroy();
        // destroy takes the web view out of its parent.
        assertNull(webView.getParent());
    }
}
