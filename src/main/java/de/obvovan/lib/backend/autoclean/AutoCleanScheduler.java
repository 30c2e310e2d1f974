/*
 * Schedules and cancels the periodic cache clean-up, choosing the mechanism by platform level. On
 * Lollipop and later it delegates to AutoCleanCacheJobService. Before that it sets a repeating
 * AlarmManager broadcast to AutoCleanAlarmReceiver and, when asked, saves the interval in
 * preferences and enables AutoCleanBootReceiver. Scheduling and cancelling build matching
 * PendingIntents with the same request id so the cancel finds the alarm. The class has only static
 * methods and a private constructor, so it is never instantiated.
 */
package de.obvovan.lib.backend.autoclean;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

public final class AutoCleanScheduler
{
    /**
     * 1000 ms × 60 × 60 × 48 = 172,800,000 ms. It is computed in int arithmetic, which still fits
     * below the int maximum before widening to long.
     */
    public static final long FOURTY_EIGHT_HOURS = 1000 * 60 * 60 * 48;

    /**
     * Request code shared by the schedule and cancel PendingIntents. With the same code and target
     * class, the cancel matches the scheduled alarm.
     */
    private static final int AUTO_CLEAN_ALARM_ID = 1;

    public static final String PREF_ALARM_INTERVAL = "alarm_interval";


    private AutoCleanScheduler()
    {

    }

    /**
     * Schedule the autoclean service to run every repeatInterval
     * @param persistReboot without a job we have to enable a BootReceiver which re-schedules the autoclean after the os reboot
     *                      we do this, due the fact that alarms will be deleted after the device got turned off
     */
    public static void scheduleAutoClean(final Context context, final long repeatInterval, final boolean persistReboot)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AutoCleanCacheJobService.scheduleAutoCleanJob(context, persistReboot, repeatInterval);
        }
        else
        {
            Intent intentAlarm = new Intent(context, AutoCleanAlarmReceiver.class);
            PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, AUTO_CLEAN_ALARM_ID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake a sleeping device. The first run
            // comes one interval from now (for example 48 hours with FOURTY_EIGHT_HOURS), then
            // repeats every interval.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + repeatInterval, repeatInterval, pIntentAlarm);

            if(persistReboot)
            {
                SharedPreferences prefs = context.getSharedPreferences("backendSP", Context.MODE_PRIVATE);
                prefs.edit().putLong(PREF_ALARM_INTERVAL, repeatInterval).apply();
                enablePersistAlarmOnBoot(context);
            }
        }
    }

    public static void cancelScheduledAutoCleanService(final Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AutoCleanCacheJobService.cancelAutoCleanJob(context);
        }
        else
        {
            Intent intent = new Intent(context, AutoCleanAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, AUTO_CLEAN_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);

            // Runs even if persistReboot was never set. disablePersistAlarmOnBoot swallows any
            // failure, so cancelling does not throw when the receiver is absent.
            disablePersistAlarmOnBoot(context);
        }
    }

    private static void enablePersistAlarmOnBoot(final Context context)
    {
        ComponentName receiver = new ComponentName(context, AutoCleanBootReceiver.class);
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        catch (IllegalArgumentException e) {
            // setComponentEnabledSetting rejects an unknown component with
            // IllegalArgumentException. It is rethrown unchecked with a message naming the
            // required manifest declaration.
            throw new RuntimeException("To enable the persistReboot, AutoCleanBootReceiver must be declared in your Android Manifest!");
        }
    }

    private static void disablePersistAlarmOnBoot(final Context context)
    {
        ComponentName receiver = new ComponentName(context, AutoCleanBootReceiver.class);
        PackageManager packageManager = context.getPackageManager();

        try{
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        catch(Exception e)
        {}
    }
}
