/*
 * Robolectric tests that drive the game activity through its lifecycle, surface sizes, touch and
 * key input, and purchase results. Each test then checks what reached the engine by reading the
 * engine's logged lines through the Start helpers. Start.awaitEngine returns a matching line,
 * which the tests compare with whole lines such as "BrsSetup 1280x720". Each test that starts the
 * engine ends with Start.finish, whose result is the engine's "BrsExit frames=" line.
 */
package jp.Fenrano.brs.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndriodAppActivityTest {

    @Test
    public void surfaceRendersUntilFinishAndDestroy() {
        ActivityController<AndriodAppActivity> controller = Start.launch(1280, 720);
        assertEquals("BrsSetup 1280x720", Start.awaitEngine("BrsSetup"));
        // The test also waits for the loader thread, so the pause below hits an engine with both
        // threads running.
        Start.awaitEngine("loaderThreadEntry");
        // A pause and resume in the middle of a run must not end the engine, because the later log
        // still needs both thread-end lines.
        controller.pause();
        controller.resume();
        String exit = Start.finish(controller);
        // Takes the count after the "BrsExit frames=" prefix, so "BrsExit frames=42" gives 42. At
        // least one frame must have been drawn, and anything but digits after the prefix makes
        // parseInt throw and fails the test.
        assertTrue(exit, Integer.parseInt(exit.substring("BrsExit frames=".length())) > 0);
        String log = Start.engineLog();
        // The pause must be logged before the destroy.
        assertTrue(log, log.indexOf("onPause") < log.indexOf("onDestroy"));
        // Both engine threads must have logged their end by the time the log is read.
        assertTrue(log, log.contains("mainThreadEntry end") && log.contains("loaderThreadEntry end"));
    }

    /**
     * The activity is only set up, not launched, so the surface calls alone decide when the engine
     * starts. The portrait 720x1280 surface must not start it, and BrsSetup must report the later
     * landscape size.
     */
    @Test
    public void portraitSurfaceIsIgnoredUntilLandscape() {
        ActivityController<AndriodAppActivity> controller =
                Robolectric.buildActivity(AndriodAppActivity.class).setup();
        Start.surface(720, 1280);
        Start.surface(1280, 720);
        Start.awaitEngine("mainThreadEntry");
        assertEquals("BrsSetup 1280x720", Start.awaitEngine("BrsSetup"));
        Start.finish(controller);
    }

    @Test
    public void secondInstanceTearsDownTheFirstRenderThread() {
        Start.launch(1280, 720);
        // Building a second activity while the first is running must destroy the first and end its
        // engine, as the onDestroy and BrsExit lines show.
        ActivityController<AndriodAppActivity> second = Robolectric.buildActivity(AndriodAppActivity.class).setup();
        String log = Start.engineLog();
        assertTrue(log, log.contains("onDestroy") && log.contains("BrsExit"));
        // Clearing the log drops the first instance's lines, so the wait below can only be met by
        // the second instance after its own surface arrives.
        ShadowLog.clear();
        Start.surface(1280, 720);
        Start.awaitEngine("mainThreadEntry");
        Start.finish(second);
    }

    /**
     * Builds a touch event with one pointer per entry of ids and xs, all at y=10, so ids and xs
     * must have the same length. The pointer index is packed above ACTION_POINTER_INDEX_SHIFT:
     * ACTION_POINTER_DOWN (5) with index 1 becomes 5 | 1 << 8 = 261.
     */
    private static MotionEvent event(int action, int index, int[] ids, int[] xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns the engine's touch lines without their prefix, as the expected strings start at
     * port=.
     */
    private static List<String> touches() {
        return Start.engineLines("onTouchEvent ");
    }

    @Test
    public void twoPointersAreTrackedAndSlotTwoMovesUp() {
        ActivityController<AndriodAppActivity> controller = Start.launch(1280, 720);
        AndriodAppActivity activity = controller.get();
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, new int[] {0}, new int[] {1}));
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {0, 1}, new int[] {1, 2}));
        // A third finger finds both slots taken.
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 2, new int[] {0, 1, 2}, new int[] {1, 2, 3}));
        // Lifting index 0 releases pointer 0 and frees its slot.
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 0, new int[] {0, 1, 2}, new int[] {1, 2, 3}));
        // Pointer 1 now holds slot 1, so a new finger takes slot 2 and moves are reported in that order.
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 2, new int[] {1, 2, 3}, new int[] {2, 3, 4}));
        // The move carries pointers 1, 2 and 3, but pointer 2 was refused on its down, so only 1
        // and 3 report.
        activity.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, new int[] {1, 2, 3}, new int[] {5, 6, 7}));
        activity.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 0, new int[] {1, 2, 3}, new int[] {5, 6, 7}));
        // Here port is the pointer id and event is the phase, which this sequence shows as 0 down,
        // 1 move, 2 up and 3 cancel. No line has x=6 because pointer 2 is never tracked.
        List<String> expected = List.of(
                "port=0 event=0 action=0 x=1 y=10",
                "port=1 event=0 action=0 x=2 y=10",
                "port=0 event=2 action=0 x=1 y=10",
                "port=3 event=0 action=0 x=4 y=10",
                "port=1 event=1 action=0 x=5 y=10",
                "port=3 event=1 action=0 x=7 y=10",
                "port=1 event=3 action=0 x=5 y=10",
                "port=3 event=3 action=0 x=7 y=10");
        assertEquals(expected, touches());
        Start.finish(controller);
    }

    @Test
    public void backKeyGoesToTheEngineFirst() {
        ActivityController<AndriodAppActivity> controller = Start.launch(1280, 720);
        AndriodAppActivity activity = controller.get();
        // The back key goes to the engine, and the activity must not start finishing by itself.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.awaitEngine("onBackKeyDown");
        assertFalse(activity.isFinishing());
        Start.finish(controller);
    }

    @Test
    public void purchaseResultReachesTheEngineOnlyWhereBillingExists() {
        ActivityController<AndriodAppActivity> controller = Start.launch(1280, 720);
        // canMakePayments answers "0" until the billing service is registered, and in that state a
        // purchase result must not reach the engine.
        Intent result = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"stage_2\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk/w==");
        assertEquals("0", jp.valbemex.brs.purchase.Purchase.canMakePayments(""));
        controller.get().onActivityResult(1001, Activity.RESULT_OK, result);
        assertFalse(Start.engineLog().contains("PurchaseResultCallback"));

        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        org.robolectric.shadows.ShadowPackageManager packageManager =
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the billing service component and its BIND filter with the shadow package
        // manager, which turns canMakePayments to "1".
        packageManager.addServiceIfNotPresent(billing);
        packageManager.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        assertEquals("1", jp.valbemex.brs.purchase.Purchase.canMakePayments(""));
        controller.get().onActivityResult(1001, Activity.RESULT_OK, result);
        // The result is forwarded as JSON. Both codes are strings, with RESULT_OK showing as "-1",
        // the purchase data is embedded as an object rather than a string, and the signature's
        // slash is left unescaped.
        assertEquals("callEngine PurchaseResultCallback {\"request_code\":\"1001\",\"result_code\":\"-1\","
                + "\"purchase_data\":{\"productId\":\"stage_2\"},\"signature\":\"c2lnbmVk/w==\"}",
                Start.awaitEngine("callEngine PurchaseResultCallback"));
        Start.finish(controller);
    }
}
