package de.obvovan.lib.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.dataset.JSONRequestResult;
import de.obvovan.lib.backend.dataset.RequestResult;
import de.obvovan.lib.backend.dataset.StreamRequestResult;
import de.obvovan.lib.backend.db.CachedDBFeed;
import de.obvovan.lib.backend.db.DatabaseCore;
import de.obvovan.lib.backend.task.StoreNTPTimeTask;
import de.obvovan.lib.backend.task.security.CertificateStore;
import de.obvovan.lib.backend.util.BackendUtil;
import de.obvovan.lib.backend.util.NetworkUtils;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings("deprecation")
public class BackendProvider {

    public static final String CHARSET_DEFAULT = "utf-8";
    public static final String DATE_FORMAT = "HH:mm, dd.MM.yyyy";
    public static final String KEY_META = "meta_cellular";
    public static final String KEY_ARRAY = "array_cellular";

    /**
     * STREAM and ORIGINAL_STREAM are handled alike: never cached, and returned with an open
     * connection. All other types are read into a string and are cacheable.
     */
    public enum RequestContentType {
        JSON, JSON_ARRAY, @Deprecated XML, @Deprecated STREAM, CACHED_STREAM, ORIGINAL_STREAM
    }

    public enum RequestMethod {
        GET, POST, HEAD, PUT, DELETE
    }

    public enum ContentType {
        FORM_URL_ENCODED("application/x-www-form-urlencoded"),
        JSON("application/json");

        private String mValue;

        ContentType(String _value) {
            mValue = _value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public static class ContentBody {
        ContentType mType;
        String mBody;

        public ContentBody(String _body, ContentType _type) {
            mType = _type;
            mBody = _body;
        }

        public ContentType getType() {
            return mType;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final SharedPreferences mPrefs;
    private final DatabaseCore mDatabase;
    private final Context mContext;
    /**
     * Connect and read each get 20,000 ms, so one call can take longer than 20 s in total.
     */
    private final int TIMEOUT = 20000;
    private final String KEY_CLIENT_TIME_OFFSET = "offset";
    private static volatile BackendProvider mInstance;
    private long mClientTimeOffset;
    private boolean mUseDeviceTime = false;
    private String mUserAgent;
    private int mBufferSize;
    private boolean mCookieHandlingEnabled = false;

    /**
     * Maps to the "state" flag in the meta block: STATE_OK is true and STATE_ERROR is false.
     */
    private static final byte STATE_OK = 0, STATE_ERROR = 1;

    private CertificateStore mCertificateStore;

    private BackendProvider(Context _c) {
        mContext = _c;
        mUserAgent = NetworkUtils.getUserAgentString(mContext, null);
        mPrefs = mContext.getSharedPreferences("backendSP", Context.MODE_PRIVATE);
        // The offset is persisted as int seconds. Multiplying after the long cast keeps large
        // values from overflowing int. For example, 3,600 becomes 3,600,000 ms.
        mClientTimeOffset = (long) (mPrefs.getInt(KEY_CLIENT_TIME_OFFSET, 0)) * 1000;
        mDatabase = DatabaseCore.getInstance(_c);
        mBufferSize = 8192;
    }

    /**
     * The first Context passed is kept for the lifetime of the process. Later calls ignore their
     * argument.
     */
    public static synchronized BackendProvider getInstance(Context _c) {
        if (mInstance == null) {
            mInstance = new BackendProvider(_c);
        }
        return mInstance;
    }

    /**
     * Rebuilds the User-Agent with an app specific prefix.
     *
     * @param _appName of the client using the library
     */
    public void changeUserAgentPrefix(String _appName) {
        mUserAgent = NetworkUtils.getUserAgentString(mContext, _appName);
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Set the Buffer Size for stream conversion. This is only useful for String conversion and has nothing to do with streaming itself.
     *
     * @param _bufferSize
     */
    public void setBufferSize(int _bufferSize) {
        // This is the chunk size for BackendUtil.convertStreamToString only. Stream results are
        // not affected.
        mBufferSize = _bufferSize;
    }

    /**
     * Set Certificate Store for self-signed certificate keystore for SSL connection
     *
     * @param _store
     */
    public void setCertificateStore(CertificateStore _store) {
        mCertificateStore = _store;

        if (mCertificateStore != null) {
            KeyStore trustedKS = null;

            try {
                // An empty format falls back to the "bks" keystore type. A null password loads the
                // keystore without one.
                if (!TextUtils.isEmpty(_store.getKeystoreFormat())) {
                    trustedKS = KeyStore.getInstance(_store.getKeystoreFormat());
                } else {
                    trustedKS = KeyStore.getInstance("bks");
                }

                //bks = BouncyCastle keystore
                InputStream in = null;
                String keyPwd = null;

                try {
                    in = mContext.getResources().openRawResource(mCertificateStore.getKeystoreResourceId());
                    keyPwd = mCertificateStore.getPassword();
                    trustedKS.load(in, keyPwd != null ? keyPwd.toCharArray() : null);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (KeyStoreException _e) {
                LL.debug("Keystore failure in BackendProvider.", _e);
            } catch (NoSuchAlgorithmException _e) {
                LL.debug("Keystore Failure in BackendProvider.", _e);
            } catch (CertificateException _e) {
                LL.debug("Certificate failure in BackendProvider.", _e);
            } catch (IOException _e) {
                LL.debug("IO failure in BackendProvider.", _e);
            } finally {
                if (trustedKS != null) {
                    mCertificateStore.setKeyStore(trustedKS);
                }
            }
        }
    }

    public RequestResult callBackend(String _url, boolean _ignoreCache) {
        return this.callBackend(RequestMethod.GET, RequestContentType.JSON, _url, null, null, null, _ignoreCache, true, null);
    }

    public RequestResult callBackend(RequestMethod _method, RequestContentType _contentType, String _urltarget, ContentBody _cBody, Header[] _headers, String _authCreds, boolean _ignoreCache) {
        return this.callBackend(_method, _contentType, _urltarget, _cBody, _headers, _authCreds, _ignoreCache, true, null);
    }

    public RequestResult callBackend(RequestMethod _method, RequestContentType _contentType, String _urltarget, ContentBody _cBody, Header[] _headers, String _authCreds, boolean _ignoreCache, boolean _allowCaching, String _charset) {
        return callBackend(_method, _contentType, _urltarget, _cBody, _headers, _authCreds, _ignoreCache, _allowCaching, _charset, null, true, false, false);
    }

    /**
     * @param _method
     * @param _contentType          use {@link de.obvovan.lib.backend.BackendProvider.RequestContentType#ORIGINAL_STREAM} to get the response stream
     *                              without loading the content into memory.
     * @param _urltarget
     * @param _cBody
     * @param _headers
     * @param _authCreds
     * @param _ignoreCache
     * @param _allowCaching                  set to true to store anything returned in cache for later usage
     * @param _charset                       use e.g. ISO-8859-1 if you want to force a specific charset for parsing
     * @param _acceptMimeTypes               set this to mime types you want to accept from the server separated by commas (e.g. customized http header "accept")
     * @param _extractHeaderFields           set to true if you want to keep all response header fields for processing in responseHeaders map
     * @param _followRedirects               set to true if you want the connection to follow redirects
     * @param _downloadToGo                  flag stored with the cached entry for its auto-deletion handling
     * @return
     */
    public RequestResult callBackend(RequestMethod _method, RequestContentType _contentType, String _urltarget, ContentBody _cBody, Header[] _headers, String _authCreds, boolean _ignoreCache, boolean _allowCaching, String _charset, String _acceptMimeTypes, boolean _followRedirects, boolean _extractHeaderFields, final boolean _downloadToGo) {
        RequestResult result;

        if (_urltarget != null) {
            String baseUrl = _urltarget;
            final String url = baseUrl + ((_method == RequestMethod.POST && _cBody != null) ? _cBody.getBody() : "");

            final CachedDBFeed feed = this.loadCachedFeed(url);
            // This runs for every request with a URL, including fresh-cache hits and offline
            // requests.
            mDatabase.updateAutoDeleteColumns(url, _downloadToGo, new Date());

            final boolean isOnline = NetworkUtils.isOnline(mContext);
            if (isOnline) {
                BackendResult backRes;
                String etag = "";
                long lastModified = 0;

                if (feed != null) {
                    etag = feed.getEtag();
                    lastModified = feed.getLastModified();
                }

                if (!_ignoreCache && feed != null) {
                    Date serverDate = new Date();
                    // Freshness is judged against estimated server time (device time plus offset),
                    // because expiry comes from server-side headers. Unlike getServerDate(), this
                    // ignores mUseDeviceTime.
                    serverDate.setTime(serverDate.getTime() + mClientTimeOffset);
                    if (feed.getExpiryDate() > serverDate.getTime()) {
                        // A fresh cache hit skips the network entirely. It reports a synthetic
                        // 200, the base URL as the response URL, and no headers.
                        return buildResult(_contentType, feed.getContent(), feed.getRequestDateString(null), CacheType.CONTENT_SERVED_FROM_CACHE, baseUrl, baseUrl, feed.getContentLength(), null);
                    }
                }

                //Call and wait for server response
                backRes = connect(_method, baseUrl, _cBody, _headers, _authCreds, etag, lastModified, _charset, _acceptMimeTypes, _followRedirects, _contentType, _extractHeaderFields);
                final BackendError error = backRes.getError();
                final int httpStatus = backRes.getStatusCode();

                // An unset status means no usable HTTP response. Any error other than INVALID_CALL
                // (wrong URL, IOException, runtime failure) is a transport failure, so stale cache
                // is served if present. INVALID_CALL means the server answered with a non-2xx,
                // non-304 status, and it falls through so the error body reaches the caller.
                if (httpStatus == BackendResult.STATUS_UNSET || (error != null && error.getType() != BackendError.ErrorType.INVALID_CALL)) {
                    if (feed != null) {
                        result = error == null ?
                                buildResult(_contentType, feed.getContent(), feed.getRequestDateString(null), CacheType.CONTENT_SERVED_FROM_CACHE_AFTER_ERROR, httpStatus, baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getHeaderFields()) :
                                buildResult(STATE_OK, _contentType, feed.getContent(), feed.getRequestDateString(null), CacheType.CONTENT_SERVED_FROM_CACHE_AFTER_ERROR, httpStatus, error.getType(), error.getMessage(), baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getHeaderFields());
                    } else {
                        BackendError.ErrorType errorCode = BackendError.ErrorType.NONE;
                        String message = "";
                        if (error != null) {
                            errorCode = error.getType();
                            message = error.getMessage();
                        }
                        result = buildResult(STATE_ERROR, _contentType, null, "unbekannt", CacheType.CONTENT_LOAD_ERROR, httpStatus, errorCode, message, baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getHeaderFields());
                    }
                } else {
                    CacheType cacheStatus = CacheType.CONTENT_SERVED_FROM_BACKEND;

                    final long serverTime = backRes.getServerDate();
                    Date clientLocalDate = new Date();
                    if (serverTime > 0) {
                        // The offset is the server Date header minus the device clock when the
                        // response is processed, so network latency is included. For example,
                        // server 12:00:05 against device 12:00:00 gives +5,000 ms.
                        mClientTimeOffset = new Date(serverTime).getTime() - clientLocalDate.getTime();
                        // The offset is persisted in whole seconds, truncated toward zero. For
                        // example, an offset of 5,800 ms is stored as 5 and reloads as 5,000 ms.
                        mPrefs.edit().putInt(KEY_CLIENT_TIME_OFFSET, (int) (mClientTimeOffset / 1000)).commit();
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                    String reqDateServer = dateFormat.format(clientLocalDate);
                    // The request date is the device clock, not adjusted by the offset.
                    String content = backRes.getContent();
                    // A 304 response carries no body (connect opens no stream for it), so the
                    // cached content and its original request date are reused. Only a 304 keeps
                    // CONTENT_SERVED_FROM_BACKEND. Any other empty response served from cache is
                    // marked as after-error. Stream types are excluded because their content is
                    // always null.
                    if (content == null && feed != null && _contentType != RequestContentType.ORIGINAL_STREAM && _contentType != RequestContentType.STREAM) {
                        content = feed.getContent();
                        reqDateServer = feed.getRequestDateString(null);
                        if (httpStatus != HttpURLConnection.HTTP_NOT_MODIFIED) {
                            cacheStatus = CacheType.CONTENT_SERVED_FROM_CACHE_AFTER_ERROR;
                        }
                    }

                    // Stream requests legitimately have null content, so they only count as failed
                    // when no stream was obtained. DELETE and PUT with null content always end
                    // here, including stream requests.
                    if (content == null && (!(_contentType == RequestContentType.ORIGINAL_STREAM || _contentType == RequestContentType.STREAM) || backRes.getContentInputStream() == null || _method == RequestMethod.DELETE || _method == RequestMethod.PUT)) {
                        result = buildResult(STATE_ERROR, _contentType, null, "unbekannt", CacheType.CONTENT_LOAD_ERROR, httpStatus, BackendError.ErrorType.UNKNOWN, "Response content is null", baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getHeaderFields());
                    } else {
                        // The database stores times as int seconds. For example, 1,700,000,000,000
                        // ms becomes 1,700,000,000. A value stays valid only up to 2,147,483,647
                        // seconds.
                        final int expires = (int) (backRes.getExpiryTime() / 1000);
                        final int modified = (int) (backRes.getLastModified() / 1000);
                        final int length = backRes.getContentLength();
                        final String responseContent = content;
                        final String etagValue = backRes.getEtag();

                        if (_contentType != RequestContentType.ORIGINAL_STREAM && _contentType != RequestContentType.STREAM) {
                            // Only 200 and 304 are cached. For a 304 the reused cached content is
                            // written again with the new expiry, ETag and Last-Modified, which
                            // extends its freshness. The write runs on its own thread, so the
                            // result can be returned before the cache entry exists.
                            if (_allowCaching && (httpStatus == HttpURLConnection.HTTP_OK || httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDatabase.insertFeedContent(url, responseContent, expires, etagValue, modified, length, _downloadToGo, new Date());
                                    }
                                }).start();
                            }
                        }

                        //try to build result object
                        final boolean errorResult = error != null && error.getType() == BackendError.ErrorType.INVALID_CALL;
                        if (_contentType == RequestContentType.ORIGINAL_STREAM || _contentType == RequestContentType.STREAM) {
                            result = buildResult(errorResult ? STATE_ERROR : STATE_OK, _contentType, reqDateServer, cacheStatus, httpStatus, errorResult ? error.getType() : BackendError.ErrorType.NONE, errorResult ? error.getMessage() : "", baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getContentInputStream(), backRes.getHeaderFields());
                        } else {
                            result = buildResult(errorResult ? STATE_ERROR : STATE_OK, _contentType, content, reqDateServer, cacheStatus, httpStatus, errorResult ? error.getType() : BackendError.ErrorType.NONE, errorResult ? error.getMessage() : "", baseUrl, backRes.getResponseUrl(), backRes.getContentLength(), backRes.getHeaderFields());
                        }
                    }
                }
            } else { // OFFLINE
                if (feed != null) {
                    result = buildResult(_contentType, feed.getContent(), feed.getRequestDateString(null), CacheType.CONTENT_SERVED_FROM_CACHE_DUE_OFFLINE, baseUrl, baseUrl, feed.getContentLength(), null);
                } else {
                    // Offline with nothing cached reports a synthetic 500, the literal response
                    // URL "null" and a length of -1.
                    result = buildResult(STATE_ERROR, _contentType, null, "unbekannt", CacheType.CONTENT_LOAD_ERROR, HttpURLConnection.HTTP_INTERNAL_ERROR, BackendError.ErrorType.NO_CONNECTION, "offline and no item in cache", baseUrl, "null", -1, null);
                }
            }
        } else { //Inkorrekte URL
            // Only a null URL reaches this branch. A malformed URL fails later in connect as
            // WRONG_URL.
            result = buildResult(STATE_ERROR, _contentType, null, "empty target url", CacheType.CONTENT_LOAD_ERROR, HttpURLConnection.HTTP_INTERNAL_ERROR, BackendError.ErrorType.WRONG_URL, "invalid target url", "null", "null", -1, null);
        }

        return result;
    }

    private RequestResult buildResult(RequestContentType _cType, String _cont, String _reqDate, CacheType _type, String _url, String _respUrl, int _contentLength, Map<String, List<String>> _headerFields) {
        return buildResult(STATE_OK, _cType, _cont, _reqDate, _type, HttpURLConnection.HTTP_OK, BackendError.ErrorType.NONE, "", _url, _respUrl, _contentLength, _headerFields);
    }

    private RequestResult buildResult(RequestContentType _cType, String _cont, String _reqDate, CacheType _type, int _httpStatus, String _url, String _respUrl, int _contentLength, Map<String, List<String>> _headerFields) {
        return buildResult(STATE_OK, _cType, _cont, _reqDate, _type, _httpStatus, BackendError.ErrorType.NONE, "", _url, _respUrl, _contentLength, _headerFields);
    }

    private RequestResult buildResult(RequestContentType _cType, String _reqDate, CacheType _type, int _httpStatus, String _url, String _respUrl, int _contentLength, InputStream _contentStream, Map<String, List<String>> _headerFields) {
        return buildResult(STATE_OK, _cType, _reqDate, _type, _httpStatus, BackendError.ErrorType.NONE, "", _url, _respUrl, _contentLength, _contentStream, _headerFields);
    }

    private RequestResult buildResult(byte _state, RequestContentType _contentType, String _content, String _reqDate, CacheType _type, int _status, BackendError.ErrorType _errorType, String _errorMessage, String _url, String _respUrl, int _cLength, Map<String, List<String>> _headerFields) {
        JSONObject json = null;
        RequestResult result = null;
        boolean success = true;

        if (_state == STATE_ERROR) {
            success = false;
        }

        if (_contentType == RequestContentType.JSON || _contentType == RequestContentType.JSON_ARRAY) {
            try {
                // A null body still yields a JSON object carrying only the meta block. A
                // JSON_ARRAY body is wrapped under KEY_ARRAY, because the result type holds a
                // JSONObject.
                if (_content == null) {
                    json = new JSONObject();
                } else {
                    // a JSON array is wrapped into an object under KEY_ARRAY
                    if (_contentType == RequestContentType.JSON_ARRAY) {
                        json = new JSONObject().put(KEY_ARRAY, new JSONArray(_content));
                    } else {
                        json = new JSONObject(_content);
                    }
                }
                JSONStringer meta = new JSONStringer();
                meta.object()
                        .key("state").value(success)
                        .key("url").value(_url)
                        .key("response_url").value(_respUrl)
                        .key("http_status").value(_status)
                        .key("content_length").value(_cLength)
                        .key("cache_status").value(_type.name())
                        .key("request_date").value(_reqDate)
                        .key("error_type").value(_errorType)
                        .key("error_message").value(_errorMessage)
                        .endObject();
                json.put(KEY_META, new JSONObject(meta.toString()));
            } catch (JSONException _je) {
                // Content that fails to parse is evicted from the cache by base URL on a
                // background thread, so that it is not served again from cache.
                LL.error("JsonException while building result.", _je);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDatabase.deleteCachedFeedByURL(_url);
                    }
                }).start();
            } finally {
                // The fallback only runs when json was never assigned, as when _content is not a
                // valid JSON object, or not a valid JSON array for JSON_ARRAY. It reports state
                // false and INVALID_DATA with the raw content in the message.
                if (json == null) {
                    try {
                        json = new JSONObject();
                        JSONStringer meta = new JSONStringer();
                        meta.object()
                                .key("state").value(false)
                                .key("url").value(_url)
                                .key("response_url").value(_respUrl)
                                .key("http_status").value(_status)
                                .key("content_length").value(_cLength)
                                .key("cache_status").value(_type.name())
                                .key("request_date").value(_reqDate)
                                .key("error_type").value(BackendError.ErrorType.INVALID_DATA)
                                .key("error_message").value("Could not parse: " + _content)
                                .endObject();
                        json.put(KEY_META, new JSONObject(meta.toString()));
                    } catch (JSONException _je) {
                        LL.error("JsonException while building error result.", _je);
                    }
                }
            }
            printMetaToLog(json);
            result = new JSONRequestResult(_contentType, json);
            result.setHeaderFields(_headerFields);
        } else {
            try {
                // Non-JSON content is re-exposed as a UTF-8 byte stream, and null content gives a
                // null stream. UTF-8 is a charset every Java platform must support. If encoding
                // did fail, result stays null.
                InputStream is = _content != null ? new ByteArrayInputStream(_content.getBytes(CHARSET_DEFAULT)) : null;
                result = new StreamRequestResult(_contentType, is);
                result.setHeaderFields(_headerFields);
                JSONStringer meta = new JSONStringer();
                meta.object()
                        .key("state").value(success)
                        .key("url").value(_url)
                        .key("response_url").value(_respUrl)
                        .key("http_status").value(_status)
                        .key("content_length").value(_cLength)
                        .key("cache_status").value(_type.name())
                        .key("request_date").value(_reqDate)
                        .key("error_type").value(_errorType)
                        .key("error_message").value(_errorMessage)
                        .endObject();
                JSONObject meta_json = new JSONObject(meta.toString());
                ((StreamRequestResult) result).setMetaInfo(meta_json);
                printMetaToLog(meta_json);
            } catch (UnsupportedEncodingException _e) {
                // content could not be encoded, drop the cached entry
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDatabase.deleteCachedFeedByURL(_url);
                    }
                }).start();
            } catch (JSONException _je) {
                LL.error("Error creating meta json for stream", _je);
            }
        }

        return result;
    }

    private RequestResult buildResult(byte _state, RequestContentType _contentType, String _reqDate, CacheType _type, int _status, BackendError.ErrorType _errorType, String _errorMessage, String _url, String _respUrl, int _cLength, InputStream _contentStream, Map<String, List<String>> _headerFields) {
        RequestResult result = null;
        boolean success = true;
        if (_state == STATE_ERROR) {
            success = false;
        }

        try {
            result = new StreamRequestResult(_contentType, _contentStream);
            result.setHeaderFields(_headerFields);
            JSONStringer meta = new JSONStringer();
            meta.object()
                    .key("state").value(success)
                    .key("url").value(_url)
                    .key("response_url").value(_respUrl)
                    .key("http_status").value(_status)
                    .key("content_length").value(_cLength)
                    .key("cache_status").value(_type.name())
                    .key("request_date").value(_reqDate)
                    .key("error_type").value(_errorType)
                    .key("error_message").value(_errorMessage)
                    .endObject();
            JSONObject meta_json = new JSONObject(meta.toString());
            ((StreamRequestResult) result).setMetaInfo(meta_json);
            printMetaToLog(meta_json);
        } catch (JSONException _je) {
            LL.error("Error creating meta json for stream", _je);
        }
        return result;
    }

    public static void modifyMetaStatus(final BackendError.ErrorType _type, final BasicDO _ds) {
        if (_ds != null) {
            _ds.setErrorCode(_type);
            // Only INVALID_DATA rewrites status, message and success, and it maps to HTTP 415. A
            // null _ds is ignored. A null _type throws from the switch.
            switch (_type) {
                case INVALID_DATA:
                    _ds.setHttpStatus(HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
                    _ds.setErrorMessage("Parsing error");
                    _ds.setRequestSuccess(false);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     *
     * @param _format default is yyyy-MM-dd if null
     * @return
     */
    public String getServerDateFormatted(String _format) {
        String serverDateString = "";
        if (_format == null) {
            _format = "yyyy-MM-dd";
        }

        try {
            // The offset is read from preferences, so it is the last persisted value in whole
            // seconds. An invalid pattern makes SimpleDateFormat throw, and the method then
            // returns "".
            long offset = (long) (mPrefs.getInt(KEY_CLIENT_TIME_OFFSET, 0)) * 1000;
            Date serverDate = new Date();
            if (!mUseDeviceTime) {
                serverDate.setTime(serverDate.getTime() + offset);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(_format, Locale.US);
            serverDateString = dateFormat.format(serverDate);
        } catch (IllegalArgumentException _e) {
            LL.error("Exception in parsing Server Date", _e);
        }

        return serverDateString;
    }

    /**
     * Get server date
     *
     * @return server date instance based on last connection to the server
     */
    public Date getServerDate() {
        long offset = (long) (mPrefs.getInt(KEY_CLIENT_TIME_OFFSET, 0)) * 1000;
        Date serverDate = new Date();
        if (!mUseDeviceTime) {
            serverDate.setTime(serverDate.getTime() + offset);
        }
        return serverDate;
    }

    /**
     * Get server date with offset for server zone
     *
     * @param _serverTimezone use e.g. Europe/Rome, null will use Europe/Berlin as default
     * @return server date instance based on defaultzone client and last connection to the server
     */
    @Deprecated
    public Date getRealServerDate(String _serverTimezone) {
        if (mUseDeviceTime) {
            return new Date();
        }

        if (_serverTimezone == null) {
            _serverTimezone = "Europe/Berlin";
        }
        long offset = (long) (mPrefs.getInt(KEY_CLIENT_TIME_OFFSET, 0)) * 1000;
        TimeZone client = TimeZone.getDefault();
        final Date date = new Date();
        final int clientOffset = client.getOffset(date.getTime());
        TimeZone server = TimeZone.getTimeZone(_serverTimezone);
        final int serverOffset = server.getOffset(date.getTime());
        // The instant is shifted by the zone difference so that formatting in the device's default
        // zone shows the server zone's wall clock. For example, with the client at UTC+1 and the
        // server at UTC+2, one hour is added. An unknown zone ID resolves to GMT.
        return new Date(date.getTime() + offset - (clientOffset - serverOffset));
    }

    /**
     * Get a calendar object having the same time (manipulated by offset compared to server) as your server time zone
     *
     * @param _serverTimezone null will use Europe/Berlin as default
     * @return calendar object located to timezone saved by server request
     */
    public Calendar getServerDate(String _serverTimezone) {
        if (_serverTimezone == null) {
            _serverTimezone = "Europe/Berlin";
        }

        Calendar serverDate;
        TimeZone server = TimeZone.getTimeZone(_serverTimezone);

        if (mUseDeviceTime) {
            serverDate = Calendar.getInstance(server, Locale.US);
        } else {
            long offset = (long) (mPrefs.getInt(KEY_CLIENT_TIME_OFFSET, 0)) * 1000;
            serverDate = Calendar.getInstance(server, Locale.US);
            // The instant stays device time plus offset. Only the calendar's zone changes, so its
            // fields read as server-zone wall clock. An unknown zone ID resolves to GMT.
            serverDate.setTimeInMillis((new Date().getTime()) + offset);
        }

        return serverDate;
    }

    /**
     * init the NTP server time my manually call this method
     * (NTP Result also cached in shared prefs for later app relaunch in {@code getNTPServerDate()})
     *
     * @param receiver
     * @param ntpServer
     * @param timezone
     */
    public void initNTPServerDate(final ResultReceiver<Calendar> receiver, final String ntpServer, final String timezone) {
        final StoreNTPTimeTask task = new StoreNTPTimeTask(receiver, ntpServer, timezone, mContext, true);
        task.execute();
    }

    /**
     * Get a calendar object having the same time as your server time zone
     *
     * @param _serverTimezone null will use Europe/Berlin as default
     * @return calendar object located to timezone saved by NTP request.
     * If no NTP time is stored yet or device time is used, it is based on the local device time
     */
    public Calendar getNTPServerDate(String _serverTimezone) {
        if (_serverTimezone == null) {
            _serverTimezone = "Europe/Berlin";
        }

        Calendar serverDate;
        TimeZone server = TimeZone.getTimeZone(_serverTimezone);

        // Device time is used whenever mUseDeviceTime is set, no NTP time is stored yet, or the
        // device was rebooted since (its time since reboot is then below the stored one).
        if (!mUseDeviceTime && mPrefs.contains("latestNtpTime") && SystemClock.elapsedRealtime() >= mPrefs.getLong("lastRequestTime", 0)) {
            long nowSinceReboot = SystemClock.elapsedRealtime(); //time since reboot
            long lastNtpCallSinceReboot = mPrefs.getLong("lastRequestTime", 0);
            // The stored NTP time is advanced by the elapsedRealtime interval since
            // "lastRequestTime", so changes to the device clock do not affect it. For example, NTP
            // time T stored at elapsed 50,000 and read at 80,000 gives T+30,000.
            long passedTimeSinceLastNtpRequest = nowSinceReboot - lastNtpCallSinceReboot;
            long latestNTPTime = mPrefs.getLong("latestNtpTime", System.currentTimeMillis());

            serverDate = Calendar.getInstance(server, Locale.US);
            serverDate.setTimeInMillis(latestNTPTime + passedTimeSinceLastNtpRequest);
        } else { //fallback to no manipulation based on local devide time
            serverDate = Calendar.getInstance(server, Locale.US);
        }

        return serverDate;
    }

    /**
     * Returns true if the API is currently configured to use the device date for any Date API call
     *
     * @return
     */
    public boolean isUseDeviceTime() {
        return mUseDeviceTime;
    }

    /**
     * Set to true if the API should not use server date but rather local device time
     *
     * @param _useDeviceTime
     */
    public void setUseDeviceTime(boolean _useDeviceTime) {
        this.mUseDeviceTime = _useDeviceTime;
    }

    public CachedDBFeed loadCachedFeed(String _url) {
        return _url != null ? mDatabase.getCachedFeedByURL(_url) : null;
    }

    private BackendResult connect(RequestMethod _method, String _url, ContentBody _cBody, Header[] _headers, String _authCreds, String _etag, long _lastModified, String _charset, String _accept, boolean _followRedirects, RequestContentType _contentType, boolean _extractHeaderFields) {
        BackendResult result = new BackendResult();

        if (_url != null) {
            URL url;
            HttpURLConnection connection = null;
            try {
                url = new URL(_url); //throws MalformedURLException
                connection = (HttpURLConnection) url.openConnection();

                connection.setInstanceFollowRedirects(_followRedirects);

                // The custom trust store is applied only to HTTPS connections with a loaded
                // keystore. If setup fails, it is logged and the platform's default socket factory
                // stays in place.
                if (connection instanceof HttpsURLConnection && mCertificateStore != null && mCertificateStore.getKeyStore() != null) {
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init(mCertificateStore.getKeyStore());

                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, tmf.getTrustManagers(), null);

                        ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                    } catch (KeyStoreException _e) { //java.security.KeyStoreException error while setting TrustManagerFactory
                        LL.debug("Failure setting keystore in TrustManager.", _e);
                    } catch (NoSuchAlgorithmException _e) { //java.security.NoSuchAlgorithmException error while getting TrustManagerFactory instance
                        LL.debug("Failure getting TrustManager instance.", _e);
                    } catch (KeyManagementException _e) { //java.security.KeyManagementException error while initializing SSLContext
                        LL.debug("Failure initializing SSL context.", _e);
                    }
                }

                if (_authCreds != null) {
                    // _authCreds is sent as-is after "Basic ", so it must already be the Base64
                    // form of "user:password".
                    connection.addRequestProperty("Authorization", "Basic " + _authCreds); //for basic authentication
                }

                // incoming data from the server
                connection.setDoInput(true);

                // set method
                connection.setRequestMethod(_method.name());

                switch (_method) {
                    case DELETE:
                        connection.setDoOutput(false);
                        connection.setUseCaches(false);
                        break;
                    case PUT:
                    case POST:
                        // outgoing data to the server
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);

                        // Without a ContentBody, POST and PUT still declare form-urlencoded.
                        String contentForm = "application/x-www-form-urlencoded";
                        if (_cBody != null) {
                            contentForm = _cBody.getType().getValue();
                        }
                        connection.setRequestProperty("Content-Type", contentForm);
                        break;
                    case HEAD:
                        connection.setUseCaches(false);
                        break;
                }

                // Set timeouts
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);


                // set gzip Accept-Encoding
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

                // set accept
                if (_accept == null) {
                    _accept = "application/json, application/xml";
                }
                // A null Accept value gets the default. An empty or one-character value sends no
                // Accept header at all.
                if (_accept.length() > 1) {
                    connection.setRequestProperty("Accept", _accept);
                }

                // set user agent
                connection.setRequestProperty("User-Agent", mUserAgent);

                // passing customized header fields
                if (_headers != null) {
                    for (Header h : _headers) {
                        // addRequestProperty adds alongside existing values rather than replacing
                        // them.
                        connection.addRequestProperty(h.getName(), h.getValue());
                    }
                }

                // Already cached content
                if (_etag != null && _etag.length() > 1) {
                    connection.setRequestProperty("If-None-Match", _etag);
                }
                if (_lastModified > 0) {
                    connection.setIfModifiedSince(_lastModified);
                }

                // Open the connection
                if (_method == RequestMethod.POST || _method == RequestMethod.PUT) {
                    byte[] body;
                    if (_cBody != null && _cBody.getBody() != null) {
                        body = _cBody.getBody().getBytes(CHARSET_DEFAULT);
                    } else {
                        body = new byte[0];
                    }
                    connection.setFixedLengthStreamingMode(body.length);
                    // getOutputStream() opens the connection itself, so POST and PUT skip
                    // connect(). The fixed length must be set before it is called and must equal
                    // the exact UTF-8 byte count written. An empty body sends Content-Length 0.
                    writePostBody(body, connection.getOutputStream());
                } else {
                    connection.connect();
                }

                // retrieve HttpStatus
                final int http_status = connection.getResponseCode();
                result.setStatusCode(http_status);

                // save final url to detect redirects
                result.setResponseUrl(connection.getURL().toExternalForm());

                // get required header fields
                result.setServerDate(connection.getHeaderFieldDate("Date", 0));
                long expires = connection.getHeaderFieldDate("Expires", 0);
                String _cacheControl = connection.getHeaderField("Cache-Control");
                // max-age overrides the Expires header. For example, "public, max-age=300,
                // must-revalidate" is cut to "300", so expires becomes server time plus 300,000
                // ms. A value that is not a plain integer, such as one with a space before the
                // comma or one too large for int, keeps the Expires value.
                if (_cacheControl != null && _cacheControl.contains("max-age=")) {
                    _cacheControl = _cacheControl.substring(_cacheControl.indexOf("max-age=") + 8);
                    try {
                        // This uses the offset from earlier responses, because this response's
                        // Date header is only applied after connect returns.
                        long serverDate = getServerDate().getTime();
                        int index = _cacheControl.indexOf(",");
                        if (index > 0) {
                            _cacheControl = _cacheControl.substring(0, index);
                        }

                        expires = serverDate + (Integer.valueOf(_cacheControl) * 1000L);
                    } catch (NumberFormatException _e) {
                        LL.warn("Error parsing cache control" + _cacheControl, _e);
                    }
                }
                result.setExpiryTime(expires);

                result.setEtag(connection.getHeaderField("ETag"));
                // If the response has no Last-Modified, the cached value is kept, so it is not
                // lost on a 304.
                result.setLastModified(connection.getHeaderFieldDate("Last-Modified", _lastModified));
                result.setContentLength(connection.getContentLength());

                if (_extractHeaderFields) {
                    result.setHeaderFields(connection.getHeaderFields());
                }

                // select the response stream
                InputStream in = null;
                // 2xx responses read the normal body. 304 opens no stream and records no error.
                // Every other status reads the error stream, which can be null, and records
                // INVALID_CALL with the URL.
                if ((http_status >= 200) && (http_status < 300)) {
                    in = connection.getInputStream();
                } else if (http_status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    in = connection.getErrorStream();

                    result.setError(new BackendError(BackendError.ErrorType.INVALID_CALL, url + ""));
                }

                if (in != null) {
                    //handle gzip data
                    String contentEncoding = connection.getContentEncoding();
                    String contentType = connection.getContentType();
                    result.setContentType(contentType);
                    // A body is unwrapped as gzip when either the Content-Encoding is gzip or the
                    // Content-Type names application/x-gzip.
                    if ((contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) || (contentType != null && contentType.contains("application/x-gzip"))) {
                        in = new GZIPInputStream(in);
                    }

                    //try to extract charset
                    String charset = _charset == null ? CHARSET_DEFAULT : _charset;
                    // A caller-given charset wins. Otherwise the last "charset=" segment of
                    // Content-Type is used as written, untrimmed. For example, "application/json;
                    // charset=ISO-8859-1" yields "ISO-8859-1".
                    if (_charset == null && contentType != null && contentType.contains("charset")) {
                        String[] contentTypeSplit = contentType.split(";");
                        if (contentTypeSplit != null) {
                            for (int i = 0; i < contentTypeSplit.length; i++) {
                                if (contentTypeSplit[i].contains("charset") && contentTypeSplit[i].contains("=")) {
                                    charset = contentTypeSplit[i].substring(contentTypeSplit[i].indexOf("=") + 1);
                                }
                            }
                        }
                    }

                    // For stream types the open body stream goes to the caller unread. The finally
                    // block does not disconnect in that case, so the caller has to consume and
                    // close it.
                    if (_contentType == RequestContentType.ORIGINAL_STREAM || _contentType == RequestContentType.STREAM) {
                        result.setContentInputStream(in);
                        result.setContent(null);
                    } else {
                        String resp = BackendUtil.convertStreamToString(in, charset, mBufferSize);
                        result.setContent(resp);
                    }
                }
            } catch (MalformedURLException _e) { // Could not create URL instance
                result.setError(new BackendError(BackendError.ErrorType.WRONG_URL, "Malformed url " + _url));
                LL.error("backend exception malformed url.", _e);
            } catch (IOException _e) { // Could not connect to server
                // Every IOException, not only a timeout, is reported as TIMEOUT. No status code is
                // set on these error paths, which is why callBackend also checks the error type.
                result.setError(new BackendError(BackendError.ErrorType.TIMEOUT, _e.getMessage()));
                LL.error("backend io exception.", _e);
            } catch (RuntimeException _e) {
                result.setError(new BackendError(BackendError.ErrorType.NO_CONNECTION, _e.getMessage()));
                LL.error("backend runtime exception.", _e);
            } finally {
                // String responses were fully read above, and a stream response without a stream
                // (an I/O error, a 304) has nothing to hand on. Disconnecting a stream response would
                // cut off the stream handed to the caller.
                if ((_contentType != RequestContentType.ORIGINAL_STREAM && _contentType != RequestContentType.STREAM) || result.getContentInputStream() == null) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        return result;
    }


    /**
     * Enables cookie handling in the background.
     * Typical cookie scenario could be a php session using php cookies to identify the user via cookie and not query parameter
     * If enableCookieHandling is set to true the backend provider will store every http response returning cookies into an internal CookieHandler.
     * This CookieHandler will set the cookies to any following http request.
     * The cookies can be accessed by this API with {@link #getCookies()}
     */
    public void enableCookieHandling() {
        enableCookieHandling(null);
    }

    /**
     * Enables cookie handling with a custom cookie manager in the background and allows configuration via custom subclass of CookieManager.
     * Typical cookie scenario could be a php session using php cookies to identify the user via cookie and not query parameter
     * If enableCookieHandling is set to true the backend provider will store every http response returning cookies into an internal CookieHandler.
     * This CookieHandler will set the cookies to any following http request.
     * The cookies can be accessed by this API with {@link #getCookies()}
     *
     * @param cookieManager
     */
    public void enableCookieHandling(CookieManager cookieManager) {
        if (!mCookieHandlingEnabled) {
            CookieManager manager = cookieManager != null ? cookieManager : new CookieManager();
            // This installs a process-wide default CookieHandler, which affects every
            // HttpURLConnection in the app. Only the first call takes effect, so a later custom
            // manager is ignored.
            CookieHandler.setDefault(manager);
            mCookieHandlingEnabled = true;
        }
    }

    /**
     * Indicate if cookie handling is currently enabled
     *
     * @return
     */
    public boolean isCookieHandlingEnabled() {
        return mCookieHandlingEnabled;
    }

    /**
     * Returns the internal list of cookies after responses.
     * All cookies of all responses will be added to that list
     * To clear the store run {@link #clearCookies()}.
     *
     * @return null if cookie handling is not enabled with {@link #enableCookieHandling()}
     */
    public List<HttpCookie> getCookies() {
        if (mCookieHandlingEnabled) {
            // The cast assumes the default handler is still a CookieManager. A different handler
            // installed elsewhere would throw ClassCastException here.
            CookieManager manager = (CookieManager) CookieHandler.getDefault();
            return manager.getCookieStore().getCookies();
        }

        return null;
    }

    /**
     * Deletes any cookie from the internal store
     */
    public void clearCookies() {
        if (mCookieHandlingEnabled) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    private void printMetaToLog(JSONObject _json) {
        if (LL.isDebugEnabled()) {
            if (_json != null) {
                JSONObject json = _json;

                try {
                    // This accepts either a full result object with meta under KEY_META or a bare
                    // meta object.
                    if (_json.has(KEY_META)) {
                        json = _json.getJSONObject(KEY_META);
                    }

                    String url = json.optString("url");
                    if (url.startsWith("https")) {
                        int index = url.indexOf(".");
                        if (index > 0) {
                            url = url.substring(0, index) + "...";
                        }
                    }

                    LL.debug("RESULT for request " + url + "\n" +
                            "Success: " + json.optBoolean("state") + "\n" +
                            "HTTP_Status: " + json.optInt("http_status") + "\n" +
                            "Cache-Status: " + json.optString("cache_status") + "\n" +
                            "BackendErrorType: " + json.optString("error_type") + "\n" +
                            "Error-Message: " + json.optString("error_message") + "\n" +
                            "Content-Request-Date: " + json.optString("request_date")
                    );
                } catch (JSONException _je) {
                    // Will not happen
                }
            }
        }
    }

    /**
     * Simple write of post request body to outputstream
     */
    static void writePostBody(final byte[] bytes, OutputStream out) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(out);
            bos.write(bytes);
            bos.flush();
        } finally {
            if (bos != null) {
                // Closing the buffered stream also closes the connection's output stream, which
                // completes the fixed-length request before getResponseCode() is called.
                bos.close();
            }
        }
    }
}
