/*
 * Checks with Robolectric the two background paths that start WakeService. A boot broadcast,
 * delivered to BootReceiver through the manifest, must start the service and register the periodic
 * job only once a token is saved. The periodic job must stay a single job after repeated
 * scheduling and must send a refresh only while logged in.
 */
package com.bridadex.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BootReceiver, found through the manifest, and the periodic WakeJobService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the broadcast receiver run before the assertions read
        // started services and jobs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void bootStartsWakeServiceOnlyWhenLoggedIn() {
        boot();
        // With no token saved, the boot starts nothing and registers no job.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(js.getAllPendingJobs().isEmpty());
        MainActivity.prefs(app).edit().putString("token", "tk").commit();
        boot();
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, js.getAllPendingJobs().size());
    }

    @Test public void periodicJobKeepsWakeServiceRunning() {
        WakeJobService.schedule(app);
        // Scheduling twice still leaves one job, because a job with the same id replaces the old
        // one.
        WakeJobService.schedule(app);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic() && jobs.get(0).isPersisted());
        assertEquals(15 * 60 * 1000L, jobs.get(0).getIntervalMillis());
        assertEquals(WakeJobService.class.getName(), jobs.get(0).getService().getClassName());

        WakeJobService job = Robolectric.buildService(WakeJobService.class).create().get();
        // false means no work is left running; without a token nothing is started either.
        assertFalse(job.onStartJob(null));
        assertNull(shadowOf(app).getNextStartedService());
        MainActivity.prefs(app).edit().putString("token", "tk").commit();
        job.onStartJob(null);
        assertEquals(WakeService.ACTION_REFRESH, shadowOf(app).getNextStartedService().getAction());
    }
}
