package de.obvovan.lib.backend.db;

/**
 * image cache table
 */
public interface ImageCacheTbl {

  /**
   * Table Name
   */
  public static final String TABLE_NAME = "icache";

  // Column names
  public static final String ID = "id";
  /**
   * Holds String.hashCode of the image URL, and its index is named "iicache".
   */
  public static final String URL_HASH = "urlhash";
  /**
   * Server expiry time in seconds, which CachedDBItem converts to milliseconds.
   */
  public static final String EXPIRY_TIME = "expires";
  public static final String ETAG = "etag";
  public static final String LAST_MODIFIED = "lmodified";
  /**
   * Set by SQLite local time on insert and by Java's clock on update, in
   * DatabaseCore.DATE_FORMAT_SQL; CachedDBItem.getRequestDateString parses it with that pattern.
   */
  public static final String REQUEST_DATE = "requested";

  /**
   * creates the image cache table
   */
  public static final String SQL_CREATE = "create table "+TABLE_NAME+" ("
      +ID+" integer primary key autoincrement, "
      +URL_HASH+" integer, "
      +EXPIRY_TIME+" integer, "
      +ETAG+" TEXT, "
      +LAST_MODIFIED+" integer, "
      +REQUEST_DATE+" date);";

  /**
   * creates a index on the image cache table
   */
  public static final String STMT_INDEX = "CREATE INDEX i"+TABLE_NAME+" ON "+TABLE_NAME+"("+URL_HASH+")";

  /**
   * inserts generic information for a new image meta
   */
  public static final String STMT_INSERT = "INSERT INTO "+TABLE_NAME+" ("+ID+",urlhash,"+EXPIRY_TIME+","+ETAG+","+LAST_MODIFIED+","+REQUEST_DATE+") VALUES (NULL,?,?,?,?,datetime('now', 'localtime'))";

  /**
   * selects all records
   */
  public static final String STMT_SELECT_ALL = "SELECT * FROM "+TABLE_NAME;

  /**
   * selects the ID for an image URL hash
   */
  public static final String STMT_SELECT_ID_BY_URL = "SELECT "+ID+" FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";

  /**
   * selects the image meta for an image URL hash
   */
  public static final String STMT_SELECT_META_BY_URL = "SELECT "+EXPIRY_TIME+","+ETAG+","+LAST_MODIFIED+","+REQUEST_DATE+" FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";

  /**
   * deletes an image meta by its ID (ID has to be appended)
   */
  public static final String STMT_DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE "+ID+"=";

  /**
   * deletes an image meta by its URL hash
   */
  public static final String STMT_DELETE_BY_URL = "DELETE FROM "+TABLE_NAME+" WHERE "+URL_HASH+"=?";
}
