package de.obvovan.lib.backend.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Meta Data of an item in cache tables
 *
 */
public class CachedDBItem {

  protected String mEtag;
  protected int mExpiryTime;
  protected int mLastModified;
  protected String mRequestDate;


  public CachedDBItem(String _etag, int _expires, int _lastModified, String _reqDate) {
    mEtag = _etag;
    mExpiryTime = _expires;
    mLastModified = _lastModified;
    mRequestDate = _reqDate;
  }

  public String getEtag() {
    return mEtag;
  }

  /**
   * @return The Expiry Time of the resource as Java date object (in milliseconds)
   */
  public long getExpiryDate() {
    // The 1000L literal makes the product long; an int product would overflow above 2,147,483
    // seconds.
    return mExpiryTime*1000L;
  }

  /**
   * @return The Date/Time when the resource was last modified as Java date object (in milliseconds)
   */
  public long getLastModified() {
    // Same seconds-to-milliseconds conversion as getExpiryDate.
    return mLastModified*1000L;
  }

  /**
   * @return The Date/Time when the resource was last downloaded
   */
  public String getRequestDateString(String _format) {
    String ret;

    if (_format == null) {
      _format = "HH:mm, dd.MM.yyyy";
    }

    try {
      // Parses the stored date with the SQL pattern and reformats it; any failure returns the
      // stored string unchanged.
      SimpleDateFormat formater = new SimpleDateFormat(DatabaseCore.DATE_FORMAT_SQL, Locale.GERMAN);
      Date d = formater.parse(mRequestDate);

      formater.applyPattern(_format);
      ret = formater.format(d);
    } catch (Exception e) {
      ret = mRequestDate;
    }

    return ret;
  }

}
