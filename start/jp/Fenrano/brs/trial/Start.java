package jp.Fenrano.brs.trial;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.app.AndroidApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs AndriodAppActivity in Robolectric, the Android host here, and does only the
 * host's part. The host fires no SurfaceHolder callbacks, so the start delivers surfaceCreated and
 * surfaceChanged with a landscape size; then it lets frames render, sends a touch and the back key,
 * pauses and resumes, finishes, and prints the engine stand-in's log as it goes.
 *
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The engine stand-in's log tag. */
    public static final String ENGINE = "Engine";

    /**
     * Engine log lines print() has written so far; it writes only newer ones.
     */
    private static int printed = 0;

    /**
     * Creates, starts and resumes the activity, delivers the surface callbacks and waits until the
     * engine is set up with that size and its main thread runs.
     */
    public static ActivityController<AndriodAppActivity> launch(int width, int height) {
        ActivityController<AndriodAppActivity> controller =
                Robolectric.buildActivity(AndriodAppActivity.class).setup();
        // surface() reads frameLayout_ for the view, so the activity must be set up first.
        surface(width, height);
        awaitEngine("mainThreadEntry");
        return controller;
    }

    /** Delivers surfaceCreated and surfaceChanged to the newest activity's SurfaceView. */
    public static void surface(int width, int height) {
        // Assumes the SurfaceView is child 0; anything else there fails the cast.
        SurfaceView view = (SurfaceView) AndroidApp.frameLayout_.getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Each callback gets surfaceCreated before surfaceChanged, as on a device.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    /** A running game around each test that asks for one, finished after it. */
    public static class Game extends ExternalResource {
        private ActivityController<AndriodAppActivity> controller;

        public ActivityController<AndriodAppActivity> controller() {
            return controller;
        }

        public AndriodAppActivity get() {
            return controller.get();
        }

        @Override
        protected void before() {
            controller = launch(1280, 720);
        }

        @Override
        protected void after() {
            finish(controller);
        }
    }

    /** Finishes the activity as the back button would and waits for the engine's exit. */
    public static String finish(ActivityController<AndriodAppActivity> controller) {
        controller.get().finish();
        // finish() comes first so the activity is finishing during pause, stop and destroy, as
        // after the back button.
        controller.pause().stop().destroy();
        return awaitEngine("BrsExit");
    }

    /**
     * Waits up to ten seconds for an engine log line that starts with the prefix, running the main
     * looper meanwhile, and returns it.
     */
    public static String awaitEngine(String prefix) {
        // 2000 rounds of a 5 ms sleep give the ten seconds, plus the time spent idling.
        for (int i = 0; i < 2000; i++) {
            // Runs queued main-thread work; without it, anything the engine posts to the main
            // looper never runs.
            shadowOf(Looper.getMainLooper()).idle();
            // Each round searches the whole log, so a match logged before the call returns at
            // once.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE)) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            sleep(5);
        }
        throw new AssertionError("the engine got no " + prefix + ": " + engineLog());
    }

    /** The engine's log lines that start with the prefix, without it. */
    public static List<String> engineLines(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE)) {
            if (item.msg.startsWith(prefix)) {
                // An empty prefix keeps every line whole, as engineLog() uses.
                lines.add(item.msg.substring(prefix.length()));
            }
        }
        return lines;
    }

    /** The engine's log lines so far. */
    public static String engineLog() {
        return String.join("\n", engineLines("")) + "\n";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait goes on.
            Thread.currentThread().interrupt();
        }
    }

    private static void print() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(ENGINE);
        for (; printed < items.size(); printed++) {
            System.out.println("[engine] " + items.get(printed).msg);
        }
    }

    @Test
    public void run() {
        ActivityController<AndriodAppActivity> controller = launch(1280, 720);
        print();
        // Lets the engine thread render; at 16 ms per stub swap that is about twelve frames.
        sleep(200);
        AndriodAppActivity activity = controller.get();
        long now = SystemClock.uptimeMillis();
        // One gesture: all three share the down time, with event times 0, 10 and 20 ms after it.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 220, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 150, 220, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        print();
        controller.pause();
        print();
        controller.resume();
        sleep(200);
        print();
        finish(controller);
        print();
    }
}
