/*
 * Robolectric tests of engine services: HTTP through Network against a local JDK HttpServer, file
 * and asset access through Loader, and the MsgDialog buttons. Calls into the engine are checked
 * through the log that Start records.
 */
package com.android.aql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.Fenrano.brs.trial.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Rule
    public final Start.Game game = new Start.Game();

    @Before
    public void startGame() {
        ShadowLog.clear();
    }

    /**
     * Port 0 lets the system pick a free port. A request with a body gets "echo:" plus that body
     * and an empty one gets "hello"; /missing answers 404 instead of 200 with the same body.
     */
    private static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            byte[] body = request.length > 0 ? ("echo:" + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                    : "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String received() {
        // Only the first getRecvSize bytes of the receive buffer belong to the response.
        return new String(Network.getRecvBuffer(), 0, Network.getRecvSize(), StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostReturnStatusAndBody() throws Exception {
        HttpServer server = server();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The returned value is the HTTP status.
            assertEquals(200, Network.httpGet(url + "/data", "", "", "", 5));
            assertEquals("hello", received());
            assertEquals(200, Network.httpPost(url + "/data", "", "", "", "ab".getBytes(StandardCharsets.UTF_8), 5));
            // "echo:ab" is 7 bytes, so the receive size is 7.
            assertEquals(7, Network.getRecvSize());
            assertEquals("echo:ab", received());
            assertEquals(404, Network.httpGet(url + "/missing", "", "", "", 5));
            // A 404 still counts as an answer: its status is returned and also kept for
            // getStatusCode.
            assertEquals(404, Network.getStatusCode());
        } finally {
            server.stop(0);
        }
        String log = Start.engineLog();
        // For each body the engine is told the content length and then the received size: 5 for
        // "hello" and 7 for "echo:ab".
        assertTrue(log, log.contains("httpSetContentLength 5\nhttpSetReceiveDataSize 5\n"));
        assertTrue(log, log.contains("httpSetContentLength 7\nhttpSetReceiveDataSize 7\n"));

        // With the server stopped, both calls return 0.
        assertEquals(0, Network.httpGet(url + "/data", "", "", "", 1));
        assertEquals(0, Network.httpPost(url + "/data", "", "", "", new byte[1], 1));
    }

    @Test
    public void httpThreadEntersTheEngine() {
        Network.httpCreateThread();
        // Creating the HTTP thread leads to an httpThreadEntry call into the engine.
        Start.awaitEngine("httpThreadEntry");
    }

    @Test
    public void filesUnderTheAppStorage() throws Exception {
        Context context = game.get();
        // true picks the external files folder and false the app's data folder, which the relative
        // paths below resolve against.
        assertEquals(context.getExternalFilesDir(null).toString(), Loader.getFilesPath(true));
        String root = Loader.getFilesPath(false);
        assertEquals(context.getApplicationInfo().dataDir, root);

        assertTrue(Loader.writeFile("save/a/one.dat", "12".getBytes(StandardCharsets.UTF_8), false));
        // The last flag appends: "12" and then "34" give "1234", and a later write of "5" with
        // false replaces the whole file.
        assertTrue(Loader.writeFile("save/a/one.dat", "34".getBytes(StandardCharsets.UTF_8), true));
        assertEquals("1234", new String(Files.readAllBytes(new File(root, "save/a/one.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(Loader.writeFile("save/a/one.dat", "5".getBytes(StandardCharsets.UTF_8), false));
        assertEquals("5", new String(Files.readAllBytes(new File(root, "save/a/one.dat").toPath()), StandardCharsets.UTF_8));

        // Returns true after making only the folders before the last path part; leaf itself is not
        // created.
        assertTrue(Loader.createDirectory("cache/b/leaf"));
        assertTrue(new File(root, "cache/b").isDirectory());
        assertFalse(new File(root, "cache/b/leaf").exists());

        // Lists names only, not paths.
        assertArrayEquals(new String[] {"one.dat"}, Loader.getFileListFiles("save/a"));
        assertTrue(Loader.isDirectoryFiles("save/a"));
        assertFalse(Loader.isDirectoryFiles("save/a/one.dat"));
        assertTrue(Loader.fileRemove("save/a/one.dat"));
        // Removing a file that is already gone fails, and listing a missing folder gives null.
        assertFalse(Loader.fileRemove("save/a/one.dat"));
        assertEquals(null, Loader.getFileListFiles("nothing"));
    }

    @Test
    public void assetListing() {
        // Relies on a data/sample.txt file among the app's assets.
        assertTrue(Arrays.asList(Loader.getFileListAssets("data")).contains("sample.txt"));
        assertTrue(Loader.isDirectoryAssets("data"));
        assertFalse(Loader.isDirectoryAssets("data/sample.txt"));
    }

    @Test
    public void messageDialogButtonsSetTheResult() {
        MsgDialog.open("確認", "続けますか？", "はい", "いいえ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("続けますか？", shadowOf(dialog).getMessage().toString());
        // The positive button sets result 1 and then tells the engine MsgDialog.close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, MsgDialog.getResult());
        Start.awaitEngine("MsgDialog.close");

        // A null title is accepted; the negative button sets result 2.
        MsgDialog.open(null, "中断", "OK", "キャンセル");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, MsgDialog.getResult());

        MsgDialog.open("確認", "中断", "OK", null);
        // abort dismisses the open dialog without a button press, so the result stays at 2 from
        // before.
        MsgDialog.abort();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, MsgDialog.getResult());
    }
}
