/*
 * Extends the NTP request so that each fetched time is saved in the "backendSP" preferences. It is
 * saved together with the elapsedRealtime value at the moment of saving, so the pair ties server
 * time to the boot clock. With rescheduling on, each result, successful or not, schedules
 * NTPTimeJobService to run the request again. Passing the result to the receiver and the bus is
 * left to GetNTPTimeTask's onPostExecute, which is called last.
 */
package de.obvovan.lib.backend.task;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;

import de.obvovan.lib.backend.ntp.NTPTimeJobService;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StoreNTPTimeTask extends GetNTPTimeTask {

    public static final String PREF_LATEST_NTP_TIME = "latestNtpTime";
    public static final String PREF_LAST_REQUEST_TIME = "lastRequestTime";

    // Two hours
    private static final long NTP_SERVER_TIME_REFRESH_INTERVAL = 1000 * 60 * 60 * 2;

    private Context mContext;
    private boolean mRescheduleNTPJob = false;

    public StoreNTPTimeTask(ResultReceiver<Calendar> receiver, String ntpServer, String timeZone, Context context, boolean rescheduleNTPJob) {
        super(receiver, ntpServer, timeZone, false);
        mContext = context;
        mRescheduleNTPJob = rescheduleNTPJob;
    }

    @Override
    protected void onPostExecute(Calendar calendar) {

        // Null means the request failed; nothing is stored, so the last saved pair stays in place.
        if (calendar != null) {

            long serverTime = calendar.getTimeInMillis();
            // Boot-clock time that wall-clock changes do not affect; the current time is
            // serverTime plus a later elapsedRealtime reading minus this value.
            long requestTimeSinceBoot = SystemClock.elapsedRealtime();

            SharedPreferences prefs = mContext.getSharedPreferences("backendSP", Context.MODE_PRIVATE);
            prefs.edit().putLong(PREF_LATEST_NTP_TIME, serverTime).putLong(PREF_LAST_REQUEST_TIME, requestTimeSinceBoot).apply();
        }

        if(mRescheduleNTPJob) {
            rescheduleNTPTask();
        }

        // Called after storing and rescheduling, so the job service's jobFinished runs only once
        // the next job is scheduled.
        super.onPostExecute(calendar);
    }

    private void rescheduleNTPTask() {
        ComponentName ntpJobService = new ComponentName(mContext, NTPTimeJobService.class);
        // Scheduling under the same id replaces any pending NTP job, so only one stays queued.
        JobInfo.Builder builder = new JobInfo.Builder(NTPTimeJobService.JOB_ID, ntpJobService );
        builder.setMinimumLatency(NTP_SERVER_TIME_REFRESH_INTERVAL);
        builder.setRequiresCharging(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        PersistableBundle jobExtras = new PersistableBundle();
        jobExtras.putString(NTPTimeJobService.EXTRA_NTP_SERVER, mNTPServer);
        jobExtras.putString(NTPTimeJobService.EXTRA_TIME_ZONE, mTimeZone);
        builder.setExtras(jobExtras);
        JobScheduler jobScheduler = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    private void logTimes(long serverTime) {
        long clientTime = System.currentTimeMillis();
        long clientNTPdiff = serverTime - clientTime;
        long prefLastRequest = mContext.getSharedPreferences("backendSP", Context.MODE_PRIVATE).getLong(PREF_LAST_REQUEST_TIME, 0);
        LL.info("NTP Server Time: " + serverTime);
        LL.info("Difference client/NTP (in milliseconds): " + clientNTPdiff);
        LL.info("Last Request Time (millies since boot): " + prefLastRequest);
    }
}
