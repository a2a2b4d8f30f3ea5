/*
 * A periodic JobScheduler job that keeps WakeService running: schedule() registers it, and each run
 * refreshes the service while a token is saved.
 */
package com.bridadex.tx;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * 周期任务：每 15 分钟确认唤醒服务在运行。
 */
public class WakeJobService extends JobService {
    private static final int JOB_ID = 1003;

    /** 登记周期任务（需联网，重启后保留）；同 id 的旧任务被替换 */
    public static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, WakeJobService.class))
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } catch (Exception ignored) {}
    }

    @Override public boolean onStartJob(JobParameters params) {
        String tk = MainActivity.prefs(this).getString("token", "");
        if (tk != null && !tk.isEmpty()) WakeService.refresh(this);
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
