package de.obvovan.lib.backend.autoclean;

import android.app.IntentService;
import android.content.Intent;

import de.obvovan.lib.backend.db.DatabaseCore;
import de.obvovan.lib.kompost.log.LL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AutoCleanCacheIntentService extends IntentService
{
    public AutoCleanCacheIntentService()
    {
        // The name is used for the IntentService worker thread.
        super("AutoCleanCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        LL.info("Performing AutoClean of cached feed items...");
        // Runs on that worker thread, so the blocking delete does not stall the main thread.
        DatabaseCore db = DatabaseCore.getInstance(this);
        db.deleteOldFeeds();
        LL.info("AutoClean finished");
    }
}
