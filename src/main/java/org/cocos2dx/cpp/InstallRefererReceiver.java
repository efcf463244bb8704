/*
 * Logs that a broadcast arrived; the intent's contents are never read.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.topfun.tool.LogUtils;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LogD("InstallRefererReceiver", "receive intent");
    }
}
