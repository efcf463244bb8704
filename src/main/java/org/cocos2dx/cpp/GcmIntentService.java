/*
 * Runs once per push intent on the IntentService worker thread. It reads the message extra, logs
 * it, and posts a notification titled with the app name whose tap opens DominoQQ97AppActivity.
 * Only then does it release the wake lock taken when the broadcast arrived.
 */
package org.cocos2dx.cpp;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.topfun.tool.LogUtils;

/**
 * Shows a push message that GcmBroadcastReceiver hands on, then releases its wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final String CHANNEL_ID = "push";
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        LogUtils.LogD("GcmIntentService", "message: " + message);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id, and creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping the notification opens the game
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, DominoQQ97AppActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 means each new push replaces the previous notification instead of
        // stacking beside it.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());

        // Comes last so the device stays awake until the notification is posted; ReceiversTest
        // checks the lock is no longer held after this.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
