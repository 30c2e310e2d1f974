/*
 * Receives the repeating auto-clean alarm broadcast and starts AutoCleanCacheIntentService through
 * the application context, so the clean-up runs in that service rather than in the receiver.
 */
package de.obvovan.lib.backend.autoclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receiver for the Autoclean intent
public class AutoCleanAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent autoCleanServiceIntent = new Intent(context.getApplicationContext(), AutoCleanCacheIntentService.class);
        context.getApplicationContext().startService(autoCleanServiceIntent);
    }
}
