/*
 * Robolectric tests for the bridge calls the engine makes into Android: the loading dialog, URL
 * and share intents, and JSON sent back through callEngine. The Start.Game rule supplies the
 * running game activity, and the activities it starts show which intents were opened.
 */
package jp.valbemex.brs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import jp.Fenrano.brs.trial.Start;
import jp.valbemex.brs.systemui.SystemUI;
import jp.valbemex.brs.urlscheme.URLScheme;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    @Rule
    public final Start.Game game = new Start.Game();

    @Test
    public void loadingSpinnerIsOneDialog() {
        // Repeated showLoadingUI calls reuse one ProgressDialog and only change its message. With
        // no title the default message is shown, and hideLoadingUI hides that same dialog.
        assertEquals("1", SystemUI.showLoadingUI("{\"title\":\"ダウンロード中\"}"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ダウンロード中", shadowOf(dialog).getMessage().toString());
        SystemUI.showLoadingUI("{}");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("読み込み中...", shadowOf(dialog).getMessage().toString());
        assertEquals("1", SystemUI.hideLoadingUI(""));
        assertFalse(dialog.isShowing());
    }

    private Intent opened() {
        return shadowOf(game.get()).getNextStartedActivity();
    }

    @Test
    public void urlSchemesOpenViewIntents() {
        // A string that is not a URL returns "0" and starts nothing.
        assertEquals("0", URLScheme.openURL("not a url"));
        assertNull(opened());
        assertEquals("1", URLScheme.openURL("https://example.com/a"));
        Intent intent = opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        // The post text is form-encoded as UTF-8: spaces become +, and !, # and & become %21, %23
        // and %26.
        assertEquals("1", URLScheme.openTwitterPost("クリア! #brs & more"));
        assertEquals("http://twitter.com/share?text=%E3%82%AF%E3%83%AA%E3%82%A2%21+%23brs+%26+more",
                opened().getDataString());
        assertEquals("1", URLScheme.openTwitterUser("brs_game"));
        assertEquals("http://twitter.com/brs_game", opened().getDataString());
    }

    @Test
    public void engineGetsJsonWithItsEscapesAndPlainSlashes() throws Exception {
        // The text value, with its quote, backslash-slash pair and newline, must survive the trip
        // unchanged. The path's slash must appear unescaped in the string sent.
        JSONObject json = new JSONObject().put("text", "\"a\\/b\"\n").put("path", "save/1.dat");
        NativeAndroid.callEngine("TextCallback", json.toString());
        String sent = Start.awaitEngine("callEngine TextCallback ").substring("callEngine TextCallback ".length());
        assertEquals("\"a\\/b\"\n", new JSONObject(sent).getString("text"));
        assertTrue(sent, sent.contains("\"save/1.dat\""));
    }
}
