/*
 * Exercises the cache auto-clean paths against a feed row that setUp inserts with a date 21 days
 * back. One path is the JobScheduler job set up by AutoCleanScheduler; another is the alarm
 * receiver that starts AutoCleanCacheIntentService. A third is the boot receiver, which schedules
 * the job again from the interval kept in the backendSP preferences. Each cleaning path is judged
 * by getCachedFeedByURL no longer finding the old row.
 */
package de.obvovan.lib.backend.autoclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;

import de.obvovan.lib.backend.db.DatabaseCore;
import de.solvera.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AutoCleanTest {

    /**
     * 86,400,000 ms; starting with 24L keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application context;
    private JobScheduler jobs;
    private DatabaseCore db;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        db = DatabaseCore.getInstance(context);
        // 21 days is past the age that deleteOldFeeds removes; DatabaseCoreTest keeps a row of 19
        // days and deletes one of 21.
        db.insertFeedContent("http://a/old", "old", 0, null, 0, 3, false, new Date(System.currentTimeMillis() - 21 * DAY));
    }

    @Test
    public void scheduledJobDeletesOldFeedsAndCancelRemovesIt() throws Exception {
        AutoCleanScheduler.scheduleAutoClean(context, AutoCleanScheduler.FOURTY_EIGHT_HOURS, true);
        // get(0) assumes this job is the only one pending after newProcess.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(AutoCleanCacheJobService.class.getName(), job.getService().getClassName());
        assertEquals(AutoCleanScheduler.FOURTY_EIGHT_HOURS, job.getIntervalMillis());
        // The job must survive reboots and run only while charging and idle.
        assertTrue(job.isPersisted() && job.isRequireCharging() && job.isRequireDeviceIdle());

        final AutoCleanCacheJobService service = Robolectric.setupService(AutoCleanCacheJobService.class);
        // true tells the scheduler that work goes on after return; null parameters are accepted.
        assertTrue(service.onStartJob(null));
        // The wait ends only when the service reports jobFinished, so the row check below sees
        // completed work.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).getIsJobFinished();
            }
        });
        assertEquals(null, db.getCachedFeedByURL("http://a/old"));

        AutoCleanScheduler.cancelScheduledAutoCleanService(context);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void alarmStartsTheCleaningServiceAndBootSchedulesAgain() throws Exception {
        new AutoCleanAlarmReceiver().onReceive(context, new Intent());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AutoCleanCacheIntentService.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a real service instance, with flags 0 and start id
        // 1.
        Robolectric.buildService(AutoCleanCacheIntentService.class, started).create().startCommand(0, 1);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return db.getCachedFeedByURL("http://a/old") == null;
            }
        });

        // The boot receiver has nothing else to go on, so the 3-day interval stored here must
        // reappear on the new job.
        context.getSharedPreferences("backendSP", Context.MODE_PRIVATE).edit().putLong(AutoCleanScheduler.PREF_ALARM_INTERVAL, 3 * DAY).commit();
        new AutoCleanBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(3 * DAY, jobs.getAllPendingJobs().get(0).getIntervalMillis());
    }
}
