/*
 * Robolectric tests for the expansion-file bridge. They cover deciding from a JSON file list
 * whether a download is needed, requesting it through the downloader service, the alarm restart,
 * stub modes, mounting, and the JSON of callbacks sent to the engine. Files are faked as sized
 * files under Helpers.getSaveFilePath, and callbacks are read back from the engine log by name.
 */
package jp.valbemex.brs.apkextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.Fenrano.brs.trial.AndriodAppActivity;
import jp.Fenrano.brs.trial.Start;
import jp.valbemex.brs.apkextension.downloader.DownloadProgressInfo;
import jp.valbemex.brs.apkextension.downloader.Helpers;
import jp.valbemex.brs.apkextension.downloader.IDownloaderClient;
import jp.valbemex.brs.apkextension.downloader.impl.DownloaderService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class APKExtensionTest {
    /**
     * One main entry, version 3 of 1024 bytes; the tests expect its file to be named
     * main.3.jp.Fenrano.brs.trial.obb.
     */
    private static final String MAIN_3 = "{\"type\":\"main\",\"file_version\":\"3\",\"file_size\":\"1024\",\"key\":\"k\"}";
    private static final String FILES = "[" + MAIN_3 + "]";
    // The host's StorageManager refuses keyed (encrypted) OBBs.
    private static final String UNKEYED = "[" + MAIN_3.replace(",\"key\":\"k\"", "") + "]";

    @Rule
    public final Start.Game game = new Start.Game();
    private Application app;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // Tests below switch stub modes, so each test starts from mode "0".
        APKExtension.startStubMode("0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the log limits callbacks() to this test's own lines.
        ShadowLog.clear();
    }

    /**
     * Makes a file of the given length in the OBB folder, creating the folder first. setLength on
     * an existing file shrinks or grows it, so a second call with the same name resizes the same
     * file.
     */
    private File obb(String name, int size) throws Exception {
        File file = new File(Helpers.getSaveFilePath(app), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /**
     * Parses each engine line logged as "callEngine <name> " into JSON, in log order.
     */
    private static List<JSONObject> callbacks(String name) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (String json : Start.engineLines("callEngine " + name + " ")) {
            calls.add(new JSONObject(json));
        }
        return calls;
    }

    @Test
    public void downloadIsRequiredUntilTheFileLiesInTheObbFolder() throws Exception {
        assertTrue(Helpers.getSaveFilePath(app).endsWith("/Android/obb/jp.Fenrano.brs.trial"));
        assertEquals("1", APKExtension.isDownloadRequired(FILES));
        // A file of the listed size under the expected name satisfies the list.
        obb("main.3.jp.Fenrano.brs.trial.obb", 1024);
        assertEquals("0", APKExtension.isDownloadRequired(FILES));

        // Because the name is the same, this shrinks the file to 1000 bytes. The normal check
        // still answers "0", while debug stub mode answers "1" and leaves the file in place.
        File other = obb("main.3.jp.Fenrano.brs.trial.obb", 1000);
        assertEquals("0", APKExtension.isDownloadRequired(FILES));
        assertEquals("1", APKExtension.startStubMode("debug"));
        assertEquals("1", APKExtension.isDownloadRequired(FILES));
        assertTrue(other.exists());
    }

    @Test
    public void parsingStopsAtABadEntry() throws Exception {
        obb("main.3.jp.Fenrano.brs.trial.obb", 1024);
        String missingPatch = "{\"type\":\"patch\",\"file_version\":\"4\",\"file_size\":\"1\"}";
        // Main is present but patch version 4 is not, so a download is required.
        assertEquals("1", APKExtension.isDownloadRequired("[" + MAIN_3 + "," + missingPatch + "]"));
        // An entry with only a type ends parsing there, so the missing patch behind it is never
        // checked and the answer becomes "0".
        assertEquals("0", APKExtension.isDownloadRequired("[" + MAIN_3 + ",{\"type\":\"patch\"}," + missingPatch + "]"));
    }

    @Test
    public void requestedDownloadFailsOnTheRefusedLicence() throws Exception {
        APKExtensionDownloaderService service = Robolectric.buildService(APKExtensionDownloaderService.class).create().get();
        // Binds to the downloader service's component are routed to this service's binder, so the
        // client's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, APKExtensionDownloaderService.class), service.onBind(null));

        assertEquals("1", APKExtension.requestDownload(FILES));
        // Runs the posted work so the bind and start requests are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The host records the client's bind first, then the start.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(APKExtensionDownloaderService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT) instanceof PendingIntent);
        // Nothing is reported before the service runs.
        assertEquals(List.of(), callbacks(APKExtension.kRequestDownloadCallback));

        // Runs the start command by hand. Afterwards exactly one callback arrives, with state
        // failed, and no alarm is scheduled for a retry.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> calls = callbacks(APKExtension.kRequestDownloadCallback);
        assertEquals(1, calls.size());
        assertEquals("failed", calls.get(0).getString("state"));
        assertEquals(List.of(), shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms());
    }

    @Test
    public void alarmRestartsTheService() {
        PendingIntent notification = PendingIntent.getActivity(app, 0, new Intent(app, AndriodAppActivity.class), 0);
        Intent alarm = new Intent().putExtra(DownloaderService.EXTRA_PENDING_INTENT, notification);
        // The receiver must start the downloader service with the same PendingIntent it was given.
        new APKExtensionAlarmReceiver().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(APKExtensionDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals(notification, started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
    }

    @Test
    public void uiDebugStubSendsTenProgressCallbacks() throws Exception {
        assertEquals("1", APKExtension.startStubMode("ui_debug"));
        assertEquals("1", APKExtension.isDownloadRequired(FILES));
        assertEquals("1", APKExtension.requestDownload(FILES));
        // A second request right after the first answers "0".
        assertEquals("0", APKExtension.requestDownload(FILES));
        // Polls up to 300 times at 50 ms, about 15 seconds, because the ten callbacks arrive
        // asynchronously.
        for (int i = 0; i < 300 && callbacks(APKExtension.kRequestDownloadCallback).size() < 10; i++) {
            Thread.sleep(50);
        }
        List<JSONObject> calls = callbacks(APKExtension.kRequestDownloadCallback);
        assertEquals(10, calls.size());
        // Step k of ten reports progress k/10 and 10 - k seconds left: the first reports 0.1 and
        // 9, and the tenth reports completed with 0 seconds.
        assertEquals("0.1", calls.get(0).getString("progress"));
        assertEquals("9", calls.get(0).getString("secRemaining"));
        assertEquals("active", calls.get(8).getString("state"));
        assertEquals("completed", calls.get(9).getString("state"));
        assertEquals("0", calls.get(9).getString("secRemaining"));
    }

    @Test
    public void stubModesAnswerWithoutFiles() {
        // Mode "1" makes mount answer "0" without files. "private_obb" makes every call answer
        // "0", and an unknown mode is refused.
        assertEquals("1", APKExtension.startStubMode("1"));
        assertEquals("0", APKExtension.mountAPKExtensions(FILES));
        assertEquals("1", APKExtension.startStubMode("private_obb"));
        assertEquals("0", APKExtension.isDownloadRequired(FILES));
        assertEquals("0", APKExtension.requestDownload(FILES));
        assertEquals("0", APKExtension.mountAPKExtensions(FILES));
        assertEquals("0", APKExtension.unmountAPKExtensions(FILES));
        assertEquals("0", APKExtension.startStubMode("other"));
    }

    @Test
    public void mountAcceptsDeliveredFilesAndUnmountAnswersAtOnce() throws Exception {
        // With no file in place, mount answers "0".
        assertEquals("0", APKExtension.mountAPKExtensions(UNKEYED));
        obb("main.3.jp.Fenrano.brs.trial.obb", 1024);
        assertEquals("1", APKExtension.mountAPKExtensions(UNKEYED));
        // Unmount answers and reports at once, taking type and version from the file name.
        assertEquals("1", APKExtension.unmountAPKExtensions(UNKEYED));
        List<JSONObject> calls = callbacks(APKExtension.kUnmountAPKExtensionsCallback);
        assertEquals(1, calls.size());
        assertEquals("1", calls.get(0).getString("success"));
        assertEquals("main", calls.get(0).getString("type"));
        assertEquals("3", calls.get(0).getString("version"));
    }

    @Test
    public void mountCallbackJsonTakesTypeAndVersionFromTheName() throws Exception {
        // Type and version come from the dotted name patch.7.a.b.obb, and success false becomes
        // "0".
        JSONObject json = new JSONObject(APKExtension.mountCallbackJson(false, "/x/patch.7.a.b.obb", "", "ERROR_INTERNAL"));
        assertEquals("0", json.getString("success"));
        assertEquals("patch", json.getString("type"));
        assertEquals("7", json.getString("version"));
        assertEquals("ERROR_INTERNAL", json.getString("error"));
        // A name without enough dotted parts, such as short.obb, yields no type key.
        assertFalse(new JSONObject(APKExtension.mountCallbackJson(true, "/x/short.obb", "/mnt/x", "")).has("type"));
    }

    @Test
    public void progressBecomesFractionAndSeconds() throws Exception {
        APKExtensionContext client = new APKExtensionContext(app);
        // The update with -1 time remaining is not reported, so only the second update gives a
        // callback.
        client.onDownloadProgress(new DownloadProgressInfo(200L << 20, 50L << 20, -1));
        client.onDownloadProgress(new DownloadProgressInfo(200L << 20, 50L << 20, 12345));
        List<JSONObject> calls = callbacks(APKExtension.kRequestDownloadCallback);
        assertEquals(1, calls.size());
        // 50 MiB of 200 MiB gives 0.25, and 12345 ms left becomes 12 whole seconds.
        assertEquals("0.25", calls.get(0).getString("progress"));
        assertEquals("12", calls.get(0).getString("secRemaining"));
        assertEquals("active", calls.get(0).getString("state"));

        // A state past the listed ones, such as a pause, is not a failure.
        client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED + 1);
        assertEquals(1, callbacks(APKExtension.kRequestDownloadCallback).size());
    }
}
