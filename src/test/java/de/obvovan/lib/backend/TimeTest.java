/*
 * Checks the backend's clock sources under Robolectric: server time built from an offset in the
 * backendSP preferences, NTP time fetched by GetNTPTimeTask, and the stored NTP time together with
 * the job that refreshes it. setUp must run before each test, since it starts from
 * TestSupport.newProcess and then registers this instance on the Otto bus. NTP results arrive
 * asynchronously, both through a ResultReceiver and as an NTPTimeEvent caught by onNtpTime. The
 * helpers run and awaitReceived therefore reset or poll the shared received field until a value
 * appears. Most timing asserts allow 2000 ms of slack against the real clock.
 */
package de.obvovan.lib.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import de.obvovan.lib.backend.ntp.NTPTimeJobService;
import de.obvovan.lib.backend.task.GetNTPTimeTask;
import de.obvovan.lib.backend.task.StoreNTPTimeTask;
import de.obvovan.lib.backend.util.BusProvider;
import de.obvovan.lib.backend.util.events.NTPTimeEvent;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.TestSupport;

/**
 * Server time from the stored offset, and NTP time from the NTP server on this machine (.ci/run
 * starts chrony on 127.0.0.1 without touching the clock). java.util.Date reads the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    private static final String NTP_SERVER = "127.0.0.1";
    /**
     * One hour in milliseconds (3,600,000), the shift that the stored 3600-second offset should
     * cause.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;
    private SharedPreferences prefs;
    /**
     * Last Calendar handed to a receiver made by receiver(); run sets it back to null so that
     * awaitReceived can only return a fresh result.
     */
    private Calendar received;
    /**
     * Filled by onNtpTime from the bus; compared by identity with the receiver's Calendar.
     */
    private NTPTimeEvent event;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("backendSP", Context.MODE_PRIVATE);
        // Without this registration onNtpTime never fires, event stays null and the identity check
        // in the NTP test throws instead of asserting.
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onNtpTime(NTPTimeEvent event) {
        this.event = event;
    }

    @Test
    public void serverDatesFollowTheStoredOffset() throws Exception {
        // commit writes synchronously, so the offset is in the preferences before the backend is
        // fetched on the next line.
        prefs.edit().putInt("offset", 3600).commit();
        BackendProvider backend = BackendProvider.getInstance(context);
        long now = new Date().getTime();

        assertEquals(now + HOUR, backend.getServerDate().getTime(), 2000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(now + HOUR, format.parse(backend.getServerDateFormatted("yyyy-MM-dd HH:mm:ss")).getTime(), 2000);
        Calendar rome = backend.getServerDate("Europe/Rome");
        assertEquals("Europe/Rome", rome.getTimeZone().getID());
        assertEquals(now + HOUR, rome.getTimeInMillis(), 2000);
        // Difference between the default zone and Tokyo at this instant. For example, with a UTC
        // default it is 0 - 9 h, so the expected value becomes now + 1 h + 9 h: getRealServerDate
        // shifts wall-clock time into the requested zone while Date stays in the default zone.
        long zones = TimeZone.getDefault().getOffset(now) - TimeZone.getTimeZone("Asia/Tokyo").getOffset(now);
        assertEquals(now + HOUR - zones, backend.getRealServerDate("Asia/Tokyo").getTime(), 2000);

        // Once device time is on, both getters ignore the stored offset and return plain device
        // time.
        backend.setUseDeviceTime(true);
        assertEquals(now, backend.getServerDate().getTime(), 2000);
        assertEquals(now, backend.getRealServerDate(null).getTime(), 2000);
    }

    @Test
    public void ntpTimeReachesReceiverAndBusOrFallsBackToDeviceTime() throws Exception {
        Calendar ntp = run(new GetNTPTimeTask(receiver(), NTP_SERVER, "Europe/Berlin"));
        assertEquals(new Date().getTime(), ntp.getTimeInMillis(), 2000);
        assertEquals("Europe/Berlin", ntp.getTimeZone().getID());
        // Identity, not equality: the bus event carries the very Calendar object that the receiver
        // got.
        assertTrue(event.getNtpTime() == ntp);

        // nothing answers there: the device time
        Calendar fallback = run(new GetNTPTimeTask(receiver(), "127.0.0.2", null));
        assertEquals(new Date().getTime(), fallback.getTimeInMillis(), 2000);
    }

    @Test
    public void storedNtpTimeIsReadBackAndItsJobRunsAgain() throws Exception {
        BackendProvider backend = BackendProvider.getInstance(context);
        // This single call both stores the two preferences checked below and schedules the
        // NTPTimeJobService job read further down.
        backend.initNTPServerDate(receiver(), NTP_SERVER, "Europe/Berlin");
        awaitReceived();
        assertTrue(prefs.contains(StoreNTPTimeTask.PREF_LATEST_NTP_TIME) && prefs.contains(StoreNTPTimeTask.PREF_LAST_REQUEST_TIME));
        assertEquals(new Date().getTime(), backend.getNTPServerDate(null).getTimeInMillis(), 2000);

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob gives null when nothing is scheduled, so the next line also proves that
        // the job exists.
        JobInfo job = jobs.getPendingJob(NTPTimeJobService.JOB_ID);
        assertEquals(NTP_SERVER, job.getExtras().getString(NTPTimeJobService.EXTRA_NTP_SERVER));

        // Clearing first means the wait below can end only once the job has stored a new time
        // itself.
        prefs.edit().clear().commit();
        NTPTimeJobService service = Robolectric.setupService(NTPTimeJobService.class);
        // The parameters carry the pending job's id and extras, so the service sees the same NTP
        // server that initNTPServerDate passed in.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.contains(StoreNTPTimeTask.PREF_LATEST_NTP_TIME);
            }
        });
        // The job is still pending after it ran, so running it does not drop the schedule.
        assertNotNull(jobs.getPendingJob(NTPTimeJobService.JOB_ID));
    }

    @Test
    public void storedNtpTimeRunsOnForWeeksAndGivesWayToDeviceTimeAfterAReboot() {
        BackendProvider backend = BackendProvider.getInstance(context);
        long ntp = new Date().getTime();
        // The NTP time is stored together with the elapsed-since-boot clock at the moment of
        // storing.
        prefs.edit().putLong(StoreNTPTimeTask.PREF_LATEST_NTP_TIME, ntp).putLong(StoreNTPTimeTask.PREF_LAST_REQUEST_TIME, SystemClock.elapsedRealtime()).commit();
        // Advancing the main looper by 30 days moves SystemClock.elapsedRealtime, while the stored
        // NTP value stays fixed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(30));
        // Exact match with no slack: stored time + (elapsed now - elapsed stored) = ntp +
        // 2,592,000,000 ms, both clocks being under Robolectric's control.
        assertEquals(ntp + Duration.ofDays(30).toMillis(), backend.getNTPServerDate(null).getTimeInMillis());

        // stored before a reboot, at a longer time since boot than now
        prefs.edit().putLong(StoreNTPTimeTask.PREF_LAST_REQUEST_TIME, SystemClock.elapsedRealtime() + HOUR).commit();
        // The stored elapsed time is an hour ahead of the current one, which cannot happen within
        // one boot, so the backend returns device time instead.
        assertEquals(new Date().getTime(), backend.getNTPServerDate(null).getTimeInMillis(), 2000);
    }

    private ResultReceiver<Calendar> receiver() {
        return new ResultReceiver<Calendar>() {
            public void onResult(Calendar result) {
                received = result;
            }
        };
    }

    /**
     * Clears received before executing, so a result left over from an earlier call cannot satisfy
     * the wait.
     */
    private Calendar run(GetNTPTimeTask task) throws Exception {
        received = null;
        task.execute();
        return awaitReceived();
    }

    /**
     * Hands TestSupport.idleUntil a callable that reads the received field, and returns whatever
     * idleUntil yields.
     */
    private Calendar awaitReceived() throws Exception {
        return TestSupport.idleUntil(new Callable<Calendar>() {
            public Calendar call() {
                return received;
            }
        });
    }
}
