/*
 * Robolectric tests of push notifications: registering sends a device token to the engine, and a
 * push message becomes a notification that opens the game. push drives the whole path by hand. It
 * broadcasts the message and idles the main looper so the receiver runs. Then it builds the
 * service the receiver started and calls onHandleIntent directly.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jp.Fenrano.brs.trial.AndriodAppActivity;
import jp.Fenrano.brs.trial.R;
import jp.Fenrano.brs.trial.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationTest {
    @Rule
    public final Start.Game game = new Start.Game();
    private Context app;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registrationHandsTheTokenToTheEngine() {
        // A register call made before init has an activity sends nothing; only the second register
        // reaches the engine, as the count of one confirms.
        AppNotification.init(null);
        AppNotification.register();
        AppNotification.init(game.get());
        AppNotification.register();
        // The expected token is the name-based UUID of the package name and the sender ID string,
        // joined with a colon.
        String token = UUID.nameUUIDFromBytes("jp.Fenrano.brs.trial:YOUR_SENDER_ID".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals("receiveDeviceToken " + token, Start.awaitEngine("receiveDeviceToken"));
        assertEquals(1, Start.engineLines("receiveDeviceToken").size());
    }

    private Notification push(String type) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "お知らせ").putExtra("message", "新しいステージ");
        // Without message_type the push counts as an ordinary message.
        if (type != null) {
            message.putExtra("message_type", type);
        }
        app.sendBroadcast(message);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver hands the push to GcmIntentService instead of posting a notification
        // itself.
        assertEquals(AppNotification.GcmIntentService.class.getName(), started.getComponent().getClassName());
        AppNotification.GcmIntentService service =
                Robolectric.buildService(AppNotification.GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        // Notification id 1, or null when nothing was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void messageBecomesANotificationThatOpensTheGame() {
        Notification notification = push(null);
        assertEquals("お知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新しいステージ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        PendingIntent content = notification.contentIntent;
        // Tapping the notification starts AndriodAppActivity.
        assertEquals(AndriodAppActivity.class.getName(),
                shadowOf(content).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing() {
        // Both message types are skipped, so no notification with id 1 exists.
        assertNull(push("send_error"));
        assertNull(push("deleted_messages"));
    }
}
