/*
 * Checks DatabaseCore's feed and image cache tables: inserting the same URL twice updates the row
 * in place, reads return null for unknown URLs, and deletes report whether a row went away.
 * deleteOldFeeds keeps rows marked to go, rows younger than the cutoff, and rows whose date was
 * refreshed. Each test starts from TestSupport.newProcess and the singleton from getInstance.
 */
package de.obvovan.lib.backend.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import de.solvera.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCoreTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private DatabaseCore db;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        db = DatabaseCore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void feedAndImageMetaAreWrittenUpdatedReadAndDeleted() {
        // A first insert returns a positive value, while a second insert for the same URL returns
        // 1, the count of rows updated.
        assertTrue(db.insertFeedContent("http://a/feed", "{\"a\":1}", 1000, "\"e1\"", 900, 7, false, new Date()) > 0);
        assertEquals(1, db.insertFeedContent("http://a/feed", "{\"a\":2}", 2000, null, 950, 8, false, new Date()));
        CachedDBFeed feed = db.getCachedFeedByURL("http://a/feed");
        assertEquals("{\"a\":2}", feed.getContent());
        // A null ETag is stored as an empty string.
        assertEquals("", feed.getEtag());
        // Expiry and last-modified are stored in seconds and returned in milliseconds: 2000
        // becomes 2,000,000.
        assertEquals(2000 * 1000L, feed.getExpiryDate());
        assertEquals(950 * 1000L, feed.getLastModified());
        assertEquals(8, feed.getContentLength());
        assertNull(db.getCachedFeedByURL("http://a/other"));

        assertTrue(db.insertImageMeta("http://a/img.png", 3000, "\"i1\"", 100) > 0);
        assertEquals(1, db.insertImageMeta("http://a/img.png", 4000, "\"i2\"", 200));
        CachedDBItem image = db.getCachedImageByURL("http://a/img.png");
        assertEquals("\"i2\"", image.getEtag());
        assertEquals(4000 * 1000L, image.getExpiryDate());
        assertEquals(200 * 1000L, image.getLastModified());

        assertTrue(db.deleteCachedFeedByURL("http://a/feed"));
        // A second delete of the same URL finds nothing and returns false.
        assertFalse(db.deleteCachedFeedByURL("http://a/feed"));
        assertNull(db.getCachedFeedByURL("http://a/feed"));

        db.deleteAllRecords();
        assertNull(db.getCachedImageByURL("http://a/img.png"));

        // closed, it is opened again by the next getInstance
        db.closeDB();
        assertTrue(DatabaseCore.getInstance(RuntimeEnvironment.getApplication()).insertFeedContent("http://a/feed", "{}", 0, null, 0, 2, false, new Date()) > 0);
    }

    @Test
    public void oldFeedsNotMarkedToGoAreDeleted() {
        // Old enough to be removed; the recent row at 19 days shows that the cutoff lies between
        // 19 and 21 days.
        Date old = new Date(System.currentTimeMillis() - 21 * DAY);
        db.insertFeedContent("http://a/old", "old", 0, null, 0, 3, false, old);
        db.insertFeedContent("http://a/togo", "togo", 0, null, 0, 4, true, old);
        db.insertFeedContent("http://a/recent", "recent", 0, null, 0, 6, false, new Date(System.currentTimeMillis() - 19 * DAY));
        db.insertFeedContent("http://a/reopened", "reopened", 0, null, 0, 8, false, old);
        // Resetting the flag and date to now makes this old row count as fresh again.
        db.updateAutoDeleteColumns("http://a/reopened", false, new Date());

        db.deleteOldFeeds();

        assertNull(db.getCachedFeedByURL("http://a/old"));
        assertNotNull(db.getCachedFeedByURL("http://a/togo"));
        assertNotNull(db.getCachedFeedByURL("http://a/recent"));
        assertNotNull(db.getCachedFeedByURL("http://a/reopened"));
    }
}
