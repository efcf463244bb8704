/*
 * Redirects every broadcast it gets to GcmIntentService in this package. It starts that service
 * while holding a wake lock, so the device stays awake until the service is running, then reports
 * RESULT_OK.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.topfun.tool.LogUtils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public GcmBroadcastReceiver() {
        LogUtils.LogD("GcmBroadcastReceiver", "Created");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LogD("GcmBroadcastReceiver", "received");
        try {
            // The explicit component sends the same intent, with its extras, to the service
            // whatever its original action. Any failure is only logged.
            ComponentName componentName = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            intent.setComponent(componentName);
            // Start the service, keeping the device awake while it is launching
            startWakefulService(context, intent);

            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
            LogUtils.LogD("GcmBroadcastReceiver", e.getMessage());
        }
    }
}
