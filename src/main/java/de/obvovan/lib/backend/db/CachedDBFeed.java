/*
 * Holds one cached feed: its text and stored byte length, plus the HTTP cache metadata kept by the
 * parent class.
 */
package de.obvovan.lib.backend.db;

public class CachedDBFeed extends CachedDBItem {

  private String mContent;
  /**
   * Taken as given from the caller, not computed from mContent.
   */
  private int mContentLength;

  public CachedDBFeed(String _content, String _etag, int _expires, int _lastModified, String _reqDate, int _cLength) {
    super(_etag, _expires, _lastModified, _reqDate);
    mContent = _content;
    mContentLength = _cLength;
  }

  /**
   * @return The Length of the feed in bytes
   */
  public int getContentLength() {
    return mContentLength;
  }

  public String getContent() {
    return mContent;
  }

}
