/*
 * Sends broadcasts to the app's own package and idles the main looper so its receivers run, then
 * checks the results. A push broadcast starts GcmIntentService with a wake lock held. The service
 * posts a notification that opens the game and releases the lock, and an install referrer
 * broadcast is logged.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action, String key, String value) {
        // setPackage keeps the implicit broadcast inside the app, so only its own receivers get
        // it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessageIsShownAsNotificationThatOpensTheGame() {
        broadcast("com.google.android.c2dm.intent.RECEIVE", "message", "Bonus harian siap");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // onHandleIntent is called directly with the very intent the receiver started, which
        // carries what completeWakefulIntent needs to release the lock.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this being the only notification posted in the test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bonus harian siap", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DominoQQ97AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void installReferrerIsLogged() {
        broadcast("com.android.vending.INSTALL_REFERRER", "referrer", "utm_source=invite");
        assertEquals("receive intent", ShadowLog.getLogsForTag("InstallRefererReceiver").get(0).msg);
    }
}
