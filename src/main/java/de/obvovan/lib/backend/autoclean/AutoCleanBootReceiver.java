/*
 * Restores the AutoClean alarm after the device has booted. It reads the interval stored in the
 * private "backendSP" preferences and passes it on to AutoCleanScheduler.
 */
package de.obvovan.lib.backend.autoclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Alarms are gone after a reboot: schedules the AutoClean again with the stored interval
public class AutoCleanBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Without a stored interval, FOURTY_EIGHT_HOURS is used.
            long interval = context.getSharedPreferences("backendSP", Context.MODE_PRIVATE)
                    .getLong(AutoCleanScheduler.PREF_ALARM_INTERVAL, AutoCleanScheduler.FOURTY_EIGHT_HOURS);
            AutoCleanScheduler.scheduleAutoClean(context, interval, true);
        }
    }
}
