package de.obvovan.lib.backend.task;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import de.obvovan.lib.backend.util.BusProvider;
import de.obvovan.lib.backend.util.SntpClient;
import de.obvovan.lib.backend.util.events.NTPTimeEvent;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This AsyncTask allows to get the exact Android system time from a ntp server.
 * The work is done in the background thread while the result is sent to the result receiver or via the BusProvider.
 */
public class GetNTPTimeTask extends AsyncTask<Void, Void, Calendar> {

    protected String mTimeZone = "Europe/Berlin";
    protected String mNTPServer = "de.pool.ntp.org";
    /**
     * Timeout for the NTP request, in milliseconds.
     */
    private static final int NTP_TIMEOUT = 5000;

    private ResultReceiver<Calendar> mReceiver;
    private boolean mPostSticky = false;

    /**
     * Constructor for requesting the time from a specified ntp server.
     *
     * @param receiver the result receiver. If null the bus-event gets send regardless of that.
     * @param postSticky whether the bus-event should be sticky or not.
     */
    public GetNTPTimeTask(ResultReceiver<Calendar> receiver, String ntpServer, String timeZone, boolean postSticky) {
        mReceiver = receiver;
        mPostSticky = postSticky;
        // Null or empty arguments keep the default server and time zone.
        if (!TextUtils.isEmpty(ntpServer)) {
            mNTPServer = ntpServer;
        }
        if (!TextUtils.isEmpty(timeZone)) {
            mTimeZone = timeZone;
        }
    }

    /**
     * Constructor for requesting the time from the default ntp server.
     *
     * @param receiver the result receiver. If null the bus-event gets send regardless of that.
     */
    public GetNTPTimeTask(ResultReceiver<Calendar> receiver) {
        this(receiver, null, null);
    }

    /**
     * Constructor for requesting the time from a specified ntp server.
     *
     * @param receiver the result receiver. If null the bus-event gets send regardless of that.
     * @param ntpServer the server to request from.
     * @param timeZone the time zone in which the time been requested.
     */
    public GetNTPTimeTask(ResultReceiver<Calendar> receiver, String ntpServer, String timeZone) {
        this(receiver, ntpServer, timeZone, false);
    }

    @Override
    protected Calendar doInBackground(Void... voids) {
        SntpClient sntpClient = new SntpClient();
        Calendar result = null;
        if (sntpClient.requestTime(mNTPServer, NTP_TIMEOUT)) {
            // Server time at the reference moment plus the time elapsed since then. For example,
            // NTP time 1,000,000 at reference 5,000 and elapsedRealtime 5,200 gives 1,000,200. The
            // reference is combined with elapsedRealtime here, so it must have been taken on that
            // clock.
            long now = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
            // An unknown zone ID yields GMT rather than an error.
            TimeZone tZone = TimeZone.getTimeZone(mTimeZone);
            result = Calendar.getInstance(tZone, Locale.US);
            result.setTimeInMillis(now);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Calendar calendar) {
        // null here means the NTP request failed. The device clock in the configured zone is
        // returned instead.
        if (calendar == null) {
            LL.warn("Request to NTP-Server: " + mNTPServer + " failed. The current client time will be returned instead");
            calendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZone), Locale.US);
        }
        if(mReceiver != null) {
            mReceiver.onResult(calendar);
        }
        BusProvider.post(new NTPTimeEvent(calendar), mPostSticky);
    }
}
