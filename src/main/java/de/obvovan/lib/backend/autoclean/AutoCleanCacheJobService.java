/*
 * Runs the cache clean-up as a JobScheduler job on API 21 and later. The static
 * scheduleAutoCleanJob registers a periodic job under a fixed id that needs charging and an idle
 * device. The system then calls onStartJob, which deletes old feeds on a new thread and reports
 * completion. cancelAutoCleanJob removes the job by the same id.
 */
package de.obvovan.lib.backend.autoclean;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import de.obvovan.lib.backend.db.DatabaseCore;
import de.obvovan.lib.kompost.log.LL;

/**
 * A {@link JobService} subclass (for api >= 21) for automatic deletion of
 * old feeds from the sqlite database
 */
@TargetApi(21)
public class AutoCleanCacheJobService extends JobService
{
    private static final String TAG = AutoCleanCacheJobService.class.getName();

    /**
     * Fixed id shared by scheduling and cancelling. Scheduling again with this id replaces the
     * earlier job.
     */
    private static final int JOB_ID = 1;
    private DatabaseCore mDatabase;

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        mDatabase = DatabaseCore.getInstance(this);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LL.info("Performing AutoClean of cached feed items...");
                mDatabase.deleteOldFeeds();
                LL.info("Autoclean finished");
                jobFinished(params, false);
            }
        }).start();

        // True tells the system that work continues on the worker thread until jobFinished is
        // called. The false passed there means the finished run needs no retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        LL.info("AutoCleanCacheJob finished");
        // True asks the system to reschedule the job when it is stopped before jobFinished, for
        // example when charging or idle state ends.
        return true;
    }

    /**
     * Schedules a new Event for running the AutoClean
     * @param persistReboot needs to have RECEIVE_BOOT_COMPLETED permission!!
     */
    public static void scheduleAutoCleanJob(Context context, boolean persistReboot, long repeatInterval)
    {
        ComponentName autoCleanService = new ComponentName(context, AutoCleanCacheJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, autoCleanService);
        builder.setRequiresCharging(true);
        builder.setRequiresDeviceIdle(true);
        builder.setPersisted(persistReboot);
        builder.setPeriodic(repeatInterval);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void cancelAutoCleanJob(Context context)
    {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }
}
