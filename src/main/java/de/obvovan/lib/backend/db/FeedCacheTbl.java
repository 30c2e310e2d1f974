package de.obvovan.lib.backend.db;

/**
 * Feed Cache Table - Table for information for each saved feed
 */
public interface FeedCacheTbl {

  /**
   * Index name is "i" + table name, giving "ifcache".
   */
  public static final String TABLE_NAME = "fcache";

  public static final String ID = "id";
  /**
   * Holds String.hashCode of the feed URL in an integer column, and the text parameter is compared
   * by value through integer affinity.
   */
  public static final String URL_HASH = "urlhash";
  public static final String CONTENT = "content";
  public static final String CONTENT_LENGTH = "clength";
  public static final String EXPIRY_TIME = "expires";
  public static final String ETAG = "etag";
  public static final String LAST_MODIFIED = "lmodified";
  /**
   * Filled in by SQLite local time on insert and by Java's clock on update, both in
   * DatabaseCore.DATE_FORMAT_SQL.
   */
  public static final String REQUEST_DATE = "requested";
  /**
   * Compared as text against datetime('now','localtime','-20 days'), so it must keep the
   * yyyy-MM-dd HH:mm:ss form. Rows where it is NULL are never auto-deleted.
   */
  public static final String LAST_TIME_FEED_ACCESSED = "accessed";
  /**
   * Holds 1 or 0, and only rows holding 0 are removed by STMT_DELETE_OLD_FEEDS.
   */
  public static final String DOWNLOAD_TO_GO = "dlToGo";

  /**
   * Creates the feed cache table
   */
  public static final String SQL_CREATE = "create table "+TABLE_NAME+" ("
      +ID+" integer primary key autoincrement, "
      +URL_HASH+" integer, "
      +CONTENT+" TEXT, "
      +CONTENT_LENGTH+" integer, "
      +EXPIRY_TIME+" integer, "
      +ETAG+" TEXT, "
      +LAST_MODIFIED+" integer, "
      +REQUEST_DATE+" date, "
      +LAST_TIME_FEED_ACCESSED+" date, "
      +DOWNLOAD_TO_GO+" integer);";

  /**
   * creates a index on the feed cache table
   */
  public static final String STMT_INDEX = "CREATE INDEX i"+TABLE_NAME+" ON "+TABLE_NAME+"("+URL_HASH+")";

  /**
   * inserts generic information for a new feed
   */
  public static final String STMT_INSERT = "INSERT INTO "+TABLE_NAME+" ("+ID+",urlhash,"+CONTENT+","+CONTENT_LENGTH+","+EXPIRY_TIME+","+ETAG+","+LAST_MODIFIED+","+REQUEST_DATE+","+LAST_TIME_FEED_ACCESSED+","+DOWNLOAD_TO_GO+") VALUES (NULL,?,?,?,?,?,?,datetime('now', 'localtime'),?,?)";

  /**
   * selects all records
   */
  public static final String STMT_SELECT_ALL = "SELECT * FROM "+TABLE_NAME;

  /**
   * selects the ID for a feed URL hash
   */
  public static final String STMT_SELECT_ID_BY_URL = "SELECT "+ID+" FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";

  /**
   * selects the feed content for a feed URL hash
   */
  public static final String STMT_SELECT_CONTENT_BY_URL = "SELECT "+CONTENT+","+CONTENT_LENGTH+","+EXPIRY_TIME+","+ETAG+","+LAST_MODIFIED+","+REQUEST_DATE+","+LAST_TIME_FEED_ACCESSED+" FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";

  /**
   * deletes a feed by its ID (ID has to be appended)
   */
  public static final String STMT_DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE "+ID+"=";

  /**
   * deletes a feed by its URL hash
   */
  public static final String STMT_DELETE_BY_URL = "DELETE FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";

  /**
   * deletes all feeds that haven't been opened for more than 20 days and aren't marked as download-to-go
   */
  public static final String STMT_DELETE_OLD_FEEDS = "DELETE FROM "+TABLE_NAME+" WHERE ("+LAST_TIME_FEED_ACCESSED+" < datetime('now', 'localtime', '-20 days') AND "+DOWNLOAD_TO_GO+" ='0');";
}
