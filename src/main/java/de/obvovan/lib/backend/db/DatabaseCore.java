package de.obvovan.lib.backend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.obvovan.lib.kompost.log.LL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Core Class to connect to the backend SQLite Database.<br>
 * Use getInstance(Context) to return the singleton Object of this class.
 */
public class DatabaseCore {
  /**
   * All methods that touch mStmt or mCursor are synchronized, because one shared field holds the
   * current statement or cursor for every call.
   */
  private static DatabaseCore sInstance;
  private SQLiteDatabase mDB;
  private SQLiteStatement mStmt;
  private Cursor mCursor;

  private final String mDBName = "backend.db";
  /**
   * Changing this number makes DatabaseHelper.onUpgrade drop and recreate both cache tables, so
   * every cached entry is lost.
   */
  private final int mDBVersion = 5;

  /**
   * Matches the text SQLite's datetime() produces, so dates written from Java and from SQL compare
   * correctly as strings.
   */
  public static final String DATE_FORMAT_SQL = "yyyy-MM-dd HH:mm:ss";

  private DatabaseCore(Context _c) {
    // Helper Class
    DatabaseHelper dbHelper = new DatabaseHelper(_c, mDBName, null, mDBVersion);
    // If the writable open fails, the database is opened read-only; insert, update and delete
    // calls then fail.
    try {
      mDB = dbHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      mDB = dbHelper.getReadableDatabase();
    }
  }

  /**
   * @return The instance of the DatabaseCore class, if none exists it will be created
   */
  public static synchronized DatabaseCore getInstance(Context _c) {
    if (sInstance == null) {
      sInstance = new DatabaseCore(_c);
    }

    return sInstance;
  }

  /**
   * Deletes feeds from cache, that haven't been opened for more than 20 days, if they aren't marked as download-to-go
   */
  public synchronized void deleteOldFeeds() {
    try {
      // VACUUM runs only after the delete succeeds and rebuilds the file so the freed pages are
      // released.
      mDB.execSQL(FeedCacheTbl.STMT_DELETE_OLD_FEEDS);
      mDB.execSQL("VACUUM");
    } catch (SQLException e) {
      LL.warn( "Error deleting old feeds", e);
    }
  }

  /**
   * Updates LAST_TIME_FEED_ACCESSED and DOWNLOAD_TO_GO in DB Entry
   *
   * @param _url               Feed-URL which Entry will be changed
   * @param _downloadToGoFlag  if true, mark as to-go
   * @param _lastTimeAccessed  Date/Time the feed was last opened
   */
  public synchronized void updateAutoDeleteColumns(String _url, boolean _downloadToGoFlag, Date _lastTimeAccessed) {
    if (_url != null) {
      // hash and check if the feed name is already in the cache
      int hash = _url.hashCode();
      // Rows are keyed by String.hashCode of the URL, not the URL itself; two URLs with equal hash
      // codes share one row. The hash goes in as decimal text, e.g. -1234 becomes "-1234".
      String urlHash = String.valueOf(hash);

      mCursor = mDB.rawQuery(FeedCacheTbl.STMT_SELECT_ID_BY_URL, new String[]{ urlHash });
      // An unknown URL changes nothing; no row is created here.
      if (mCursor.getCount() > 0) {
        mCursor.moveToFirst();

        // update existing feed
        SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT_SQL, Locale.US);
        ContentValues values = new ContentValues();
        // table fcache
        values.put(FeedCacheTbl.LAST_TIME_FEED_ACCESSED, formater.format(_lastTimeAccessed));
        values.put(FeedCacheTbl.DOWNLOAD_TO_GO, _downloadToGoFlag ? 1 : 0);

        // Only the first row found for the hash is updated.
        mDB.update(FeedCacheTbl.TABLE_NAME, values, FeedCacheTbl.ID+"=?", new String[]{ String.valueOf(mCursor.getInt(mCursor.getColumnIndex(FeedCacheTbl.ID))) });
      }
      mCursor.close();
    }
  }

  /**
   * writes a feed to the Database for Caching
   *
   * @param _url        Feed-URL where the feed is scanned from
   * @param _content    The content of the feed
   * @param _expires    time when this feed will be expired (in seconds, like the server sends this)
   * @param _etag       Etag of the resource (used by http requests)
   * @param _lastmodified Timestamp of last modification to the resource (in seconds, like the server sends this)
   * @param _cLength    Length of the feed in bytes
   * @param _downloadToGo Includes this Feed to automatically downloaded and stored for offline-viewing?
   * @return the Row Id of the inserted / changed record (-1 if an error occured)
   */
  public synchronized long insertFeedContent(String _url, String _content, int _expires, String _etag, int _lastmodified, int _cLength, boolean _downloadToGo, Date _lastTimeAccessed) {
    long ret = -1;

    if (_url != null) {
      // hash and check if the feed name is already in the cache
      int hash = _url.hashCode();
      String urlHash = String.valueOf(hash);

      mCursor = mDB.rawQuery(FeedCacheTbl.STMT_SELECT_ID_BY_URL, new String[]{ urlHash });

      // Null etag and content are stored as empty strings, so readers never get SQL NULL for these
      // columns from this method.
      if (_etag == null) {
        _etag = "";
      }
      if (_content == null) {
        _content = "";
      }
      // generate formatted data for saving in DB
      SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT_SQL, Locale.US);

      // Insert path: the bind indices 1 to 8 must follow the placeholder order in
      // FeedCacheTbl.STMT_INSERT. The request date is filled in by SQLite.
      if (mCursor.getCount() < 1) {
        // save new feed
        mStmt = mDB.compileStatement(FeedCacheTbl.STMT_INSERT);
        mStmt.bindLong(1, hash);
        mStmt.bindString(2, _content);
        mStmt.bindLong(3, _cLength);
        mStmt.bindLong(4, _expires);
        mStmt.bindString(5, _etag);
        mStmt.bindLong(6, _lastmodified);
        mStmt.bindString(7, formater.format(_lastTimeAccessed));
        mStmt.bindLong(8, _downloadToGo ? 1 : 0);

        ret = mStmt.executeInsert();

        mStmt.clearBindings();
        // Releases the compiled statement after the single insert.
        mStmt.releaseReference();
      } else {
        // Update path: LAST_TIME_FEED_ACCESSED and DOWNLOAD_TO_GO are left unchanged, and the
        // request date comes from Java's clock.
        mCursor.moveToFirst();

        // update existing feed
        ContentValues values = new ContentValues();

        // table fcache
        values.put(FeedCacheTbl.CONTENT, _content);
        values.put(FeedCacheTbl.CONTENT_LENGTH, _cLength);
        values.put(FeedCacheTbl.EXPIRY_TIME, _expires);
        values.put(FeedCacheTbl.ETAG, _etag);
        values.put(FeedCacheTbl.LAST_MODIFIED, _lastmodified);
        values.put(FeedCacheTbl.REQUEST_DATE, formater.format(new Date()));

        // On update this holds the number of changed rows, not a row id.
        ret = mDB.update(FeedCacheTbl.TABLE_NAME, values, FeedCacheTbl.ID+"=?", new String[]{ String.valueOf(mCursor.getInt(mCursor.getColumnIndex(FeedCacheTbl.ID))) });
      }

      mCursor.close();
    }

    return ret;
  }

  /**
   * returns the CachedFeed object relevant to the feed [_url]
   *
   * @param _url Feed-URL for selecting the feed in db
   * @return the CachedFeed object found in cache, or null if no object stored in chache
   */
  public synchronized CachedDBFeed getCachedFeedByURL(String _url) {
    CachedDBFeed ret = null;

    if (_url != null) {
      try {
        int hash = _url.hashCode();
        String urlHash = String.valueOf(hash);

        // Reading by column name requires each column to appear in STMT_SELECT_CONTENT_BY_URL; any
        // exception leaves ret null.
        mCursor = mDB.rawQuery(FeedCacheTbl.STMT_SELECT_CONTENT_BY_URL, new String[]{ urlHash });

        if (mCursor.getCount() > 0) {
          mCursor.moveToFirst();

          ret = new CachedDBFeed(
              mCursor.getString(mCursor.getColumnIndex(FeedCacheTbl.CONTENT)),
              mCursor.getString(mCursor.getColumnIndex(FeedCacheTbl.ETAG)),
              mCursor.getInt(mCursor.getColumnIndex(FeedCacheTbl.EXPIRY_TIME)),
              mCursor.getInt(mCursor.getColumnIndex(FeedCacheTbl.LAST_MODIFIED)),
              mCursor.getString(mCursor.getColumnIndex(FeedCacheTbl.REQUEST_DATE)),
              mCursor.getInt(mCursor.getColumnIndex(FeedCacheTbl.CONTENT_LENGTH))
          );
        }

        mCursor.close();
      } catch (Exception e) {
      }
    }

    return ret;
  }

  /**
   * Writes a image meta into Database table for Caching
   *
   * @param _url        Image URL
   * @param _expires    time when this image will be expired (in seconds, like the server sends this)
   * @param _etag       Etag of the resource (used by http requests)
   * @param _lastmodified Timestamp of last modification to the resource (in seconds, like the server sends this)
   * @return the Row Id of the inserted / changed record (-1 if an error occurred)
   */
  public synchronized long insertImageMeta(String _url, int _expires, String _etag, int _lastmodified) {
    long ret = -1;

    if (_url != null) {
      int hash = _url.hashCode();
      String urlHash = String.valueOf(hash);

      mCursor = mDB.rawQuery(ImageCacheTbl.STMT_SELECT_ID_BY_URL, new String[]{ urlHash });

      if (_etag == null) {
        _etag = "";
      }

      // The bind indices 1 to 4 must follow the placeholder order in ImageCacheTbl.STMT_INSERT.
      if (mCursor.getCount() < 1) {
        // save new image meta
        mStmt = mDB.compileStatement(ImageCacheTbl.STMT_INSERT);
        mStmt.bindLong(1, hash);
        mStmt.bindLong(2, _expires);
        mStmt.bindString(3, _etag);
        mStmt.bindLong(4, _lastmodified);

        ret = mStmt.executeInsert();

        mStmt.clearBindings();
        mStmt.releaseReference();
      } else {
        // update existing image meta
        SimpleDateFormat formater = new SimpleDateFormat(DATE_FORMAT_SQL, Locale.US);
        // Only the first row found for the hash is updated, and the return value is the
        // changed-row count.
        mCursor.moveToFirst();

        ContentValues values = new ContentValues();

        // table icache
        values.put(ImageCacheTbl.EXPIRY_TIME, _expires);
        values.put(ImageCacheTbl.ETAG, _etag);
        values.put(ImageCacheTbl.LAST_MODIFIED, _lastmodified);
        values.put(ImageCacheTbl.REQUEST_DATE, formater.format(new Date()));

        ret = mDB.update(ImageCacheTbl.TABLE_NAME, values, ImageCacheTbl.ID+"=?", new String[]{ String.valueOf(mCursor.getInt(mCursor.getColumnIndex(ImageCacheTbl.ID))) });
      }

      mCursor.close();
    }

    return ret;
  }

  /**
   * returns the Image Meta Data relevant to the Image URL [_url]
   *
   * @param _url Image URL
   * @return the Image meta information object found in cache, or null if no object stored in chache
   */
  public synchronized CachedDBItem getCachedImageByURL(String _url) {
    CachedDBItem ret = null;

    if (_url != null) {
      try {
        int hash = _url.hashCode();
        String urlHash = String.valueOf(hash);

        // Any exception during the lookup is swallowed, so a failed read and a cache miss both
        // return null.
        mCursor = mDB.rawQuery(ImageCacheTbl.STMT_SELECT_META_BY_URL, new String[]{ urlHash });

        if (mCursor.getCount() > 0) {
          mCursor.moveToFirst();

          ret = new CachedDBItem(
              mCursor.getString(mCursor.getColumnIndex(ImageCacheTbl.ETAG)),
              mCursor.getInt(mCursor.getColumnIndex(ImageCacheTbl.EXPIRY_TIME)),
              mCursor.getInt(mCursor.getColumnIndex(ImageCacheTbl.LAST_MODIFIED)),
              mCursor.getString(mCursor.getColumnIndex(ImageCacheTbl.REQUEST_DATE))
          );
        }

        mCursor.close();
      } catch (Exception e) {
      }
    }

    return ret;
  }

  /**
   * deletes a feed from the database
   *
   * @param _url Feed-URL for selecting the feed in db that should be deleted
   * @return true if the item was deleted
   */
  public synchronized boolean deleteCachedFeedByURL(String _url) {
    int affRows = 0;

    if (_url != null) {
      try {
        int hash = _url.hashCode();
        String urlHash = String.valueOf(hash);

        // Removes every row with this hash, including rows stored for other URLs with the same
        // hash code.
        affRows = mDB.delete(FeedCacheTbl.TABLE_NAME, FeedCacheTbl.URL_HASH+"=?", new String[]{ urlHash });
      } catch (SQLiteException ex) {
        LL.error("Error deleting Feed", ex);
      }
    }

    // if affected rows are bigger than 0 then some item is removed
    return (affRows > 0);
  }

  /**
   * Deletes all records located in fcache / icache Table AND sqlite_sequence for both tables<br>
   * Do a vacuum too (to save disk space)
   */
  public synchronized void deleteAllRecords() {
    try {
      mDB.execSQL("DELETE FROM "+FeedCacheTbl.TABLE_NAME);
      mDB.execSQL("DELETE FROM "+ImageCacheTbl.TABLE_NAME);

      // sqlite does not restart the ID counter for a table - need to delete the stored max-id via sqlite_sequence
      mDB.execSQL("DELETE FROM sqlite_sequence WHERE NAME='"+FeedCacheTbl.TABLE_NAME+"'");
      mDB.execSQL("DELETE FROM sqlite_sequence WHERE NAME='"+ImageCacheTbl.TABLE_NAME+"'");

      // An SQLException in these steps is only logged, and steps already run are not rolled back.
      mDB.execSQL("VACUUM");
    } catch (SQLException e) {
      LL.warn("Error deleting all records", e);
    }
  }

  /**
   * Deletes all records located in fcache Table AND sqlite_sequence for this Table<br>
   * Do a vacuum too (to save disk space)
   */
  public synchronized void deleteAllCachedFeeds() {
    // Unlike deleteAllRecords, an SQLException here propagates to the caller.
    mDB.execSQL("DELETE FROM "+FeedCacheTbl.TABLE_NAME);

    // sqlite does not restart the ID counter for a table - need to delete the stored max-id via sqlite_sequence
    mDB.execSQL("DELETE FROM sqlite_sequence WHERE NAME='"+FeedCacheTbl.TABLE_NAME+"'");
    mDB.execSQL("VACUUM");
  }

  /**
   * Waits for running calls, closes the database and drops the singleton, so the next
   * getInstance opens it again.
   */
  public synchronized void closeDB() {
    mDB.close();
    synchronized (DatabaseCore.class) {
      if (sInstance == this) {
        sInstance = null;
      }
    }
  }

  /**
   * (Override of Object) finalization
   */
  @Override
  protected void finalize() throws Throwable {
    if (mDB != null) {
      mDB.close();
    }
    super.finalize();
  }

  /**
   * Helper class extended to override of onCreate() and onUpgrade() Methode<br>
   * auto creates fcache and icache table
   */
  public class DatabaseHelper extends SQLiteOpenHelper {

    private boolean mDBWasNewlyCreated = false;

    public DatabaseHelper(Context _c, String _dbName, SQLiteDatabase.CursorFactory _factory, int _version) {
      super(_c, _dbName, _factory, _version);
    }

    /**
     * Called only when the database file has no tables yet. It also runs from onUpgrade, after the
     * drops.
     */
    @Override
    public void onCreate(SQLiteDatabase _db) {
      // fcache table
      _db.execSQL(FeedCacheTbl.SQL_CREATE);
      _db.execSQL(FeedCacheTbl.STMT_INDEX);

      // icache table
      _db.execSQL(ImageCacheTbl.SQL_CREATE);
      _db.execSQL(ImageCacheTbl.STMT_INDEX);

      this.mDBWasNewlyCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
      // The tables must be dropped first, because the create statements have no IF NOT EXISTS and
      // would fail on an existing table.
      _db.execSQL("DROP TABLE IF EXISTS "+FeedCacheTbl.TABLE_NAME);
      _db.execSQL("DROP TABLE IF EXISTS "+ImageCacheTbl.TABLE_NAME);
      onCreate(_db);
    }

    /**
     * True when onCreate ran on this helper, either for a new file or after an upgrade.
     */
    public boolean getDbWasNewlyCreated() {
      return mDBWasNewlyCreated;
    }

  }

}
