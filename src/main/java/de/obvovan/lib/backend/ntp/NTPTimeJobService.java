/*
 * Runs as the scheduled job that refreshes the stored NTP time. onStartJob reads the server and
 * time zone from the job extras, which StoreNTPTimeTask writes when it schedules this job. It then
 * starts that task with rescheduling on, so each run schedules the next, and the job ends when the
 * task's result reaches the receiver.
 */
package de.obvovan.lib.backend.ntp;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import de.obvovan.lib.backend.task.StoreNTPTimeTask;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.util.Calendar;

/**
 * The NTPTimeJobService extends the {@link android.app.job.JobService} to implement a background task that runs the NTP Time task.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NTPTimeJobService extends JobService {

    /**
     * StoreNTPTimeTask schedules under this id, so cancelNTPJob stops the pending run.
     */
    public static final int JOB_ID = 2;
    public static final String EXTRA_NTP_SERVER = "ntpServer";
    public static final String EXTRA_TIME_ZONE = "timeZone";

    @Override
    public boolean onStartJob(final JobParameters params) {
        LL.info("NTP Job started");
        String ntpServer = params.getExtras().getString(EXTRA_NTP_SERVER);
        String timeZone = params.getExtras().getString(EXTRA_TIME_ZONE);
        new StoreNTPTimeTask(new ResultReceiver<Calendar>() {
            @Override
            public void onResult(Calendar value) {
                jobFinished(params, false);
            }

        }, ntpServer, timeZone, this, true).execute();

        // True keeps the job running while the task works; the receiver's jobFinished call with
        // false ends it without asking for a retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LL.info("NTP finished");
        return false;
    }

    public static void cancelNTPJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }
}
