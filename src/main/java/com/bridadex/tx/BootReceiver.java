/*
 * Restarts background work after a broadcast, but only when the saved "token" preference is
 * non-empty: it schedules WakeJobService and starts WakeService, as a foreground service on API 26
 * and above. Exceptions are swallowed, so a failed start gives no sign.
 */
package com.bridadex.tx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 开机后若已登录，登记 JobScheduler 任务并拉起唤醒前台服务。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 只有已登录(有 token)才自启动
            String token = MainActivity.prefs(context).getString("token", "");
            if (token == null || token.isEmpty()) return;
            WakeJobService.schedule(context);
            Intent svc = new Intent(context, WakeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Exception ignored) {
        }
    }
}
