package de.obvovan.lib.backend.task;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import de.obvovan.lib.backend.BackendError;
import de.obvovan.lib.backend.BackendProvider;
import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.dataset.ErrorDO;
import de.obvovan.lib.backend.dataset.RequestResult;
import de.obvovan.lib.backend.dataset.StreamRequestResult;
import de.obvovan.lib.backend.db.DatabaseCore;
import de.obvovan.lib.backend.util.BusProvider;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FeedTaskBasic extends the android standard {@link android.os.AsyncTask} to compose a task for executing
 * URL requests towards the backend. Afterwards the data returned from the backend is parsed by an
 * abstract parse method and a subclass of {@link de.obvovan.lib.backend.dataset.BasicDO} is returned.
 * <p/>
 * <p>
 * <table cellspacing="10">
 * <tr><td>For JSON Example</td></tr>
 *
 * <tr><td><ul>
 * <li>{@code
 *        String targetURL = "http://backend.example/v1/path?id=";
 *        String argument = "123"; //that's e.g. your email and should be UTF-8 encoded (URLEncoder.encode(argument, "UTF-8"))
 *        FeedTaskBasic task = new FeedTaskBasic(getActivity(), targetURL + argument) {
 *
 *                             &#064;Override
 *                              protected DOSimpleRegistration parseData(JSONObject data) {
 *                                //this message is provided directly by the backend and should already be localized
 *                                String message = data.optString("message");
 *                                //correspondingly this notice matches either "true" or "false" and indicates
 *                                //if our registration was successful
 *                                String notice = data.optString("registration_state");
 *                                return new DOSimpleRegistration(notice, message);
 *        			}
 *                                    &#064;Override
 *                              protected DOSimpleRegistration createEmptyDataset() {
 *                                return new DOSimpleRegistration(null, getString(
 *                                        R.string.connection_error));
 *        			}
 *        		};
 *        task.executeParallel(true);
 * }
 * <p/>
 * </li>
 * </ul>
 * </td></tr>
 * <p/>
 * <p/>
 * <tr><td>For Plain Text Example</td></tr>
 *
 * <tr><td><ul>
 *
 * <li>
 * {@code
 * public static HashMap getMappings(BasicDO ds) {
 * <p/>
 * FeedTaskBasic task = new FeedTaskBasic(getActivity(),
 * my_rss_feed,
 * new ResultReceiver<BasicDO>() {
 * public void onResult(BasicDO value) {
 * }
 * }) {
 * <p/>
 * <br>
 * <p/>
 * }
 * <p/>
 * </li>
 * </ul>
 * </td></tr>
 * </table>
 * </p>
 */
public abstract class FeedTaskBasic extends AsyncTask<Boolean, Void, BasicDO> {

    protected ResultReceiver<BasicDO> mReceiver;
    protected Context mContext;
    private String mURLTarget;
    private String mAuthCredentials;
    private BackendProvider.RequestContentType mRequestContentType;
    private BackendProvider.RequestMethod mRequestType;
    private String mAccept;
    private boolean mAllowCaching;
    private String mAppNameUserAgent = "";
    private String mCharsetOverwrite;
    private Header[] mHeaders;
    private boolean mExtractHeaderFields;
    private boolean mFollowRedirects;
    private boolean mCloseStreamAfterParsing = true;
    private int mBufferSize = 8 * 1024;
    private boolean mPostSticky;
    private BackendProvider.ContentBody mContentBody;
    private boolean mDownloadToGo = false;

    /**
     * Explicit Constructor for individual Basic Auth Data.
     *
     * @param _context  Application context (or Activity, Service..).
     * @param _targetURL URL to backend.
     * @param _username  Basic Auth username.
     * @param _password  Basic Auth password.
     * @param _receiver  Receiver for optionally triggering get the results back.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL, final String _username, final String _password, ResultReceiver<BasicDO> _receiver) {
        mContext = _context;
        mReceiver = _receiver;
        mURLTarget = _targetURL;
        mAllowCaching = true;
        mFollowRedirects = true;

        mRequestType = BackendProvider.RequestMethod.GET;
        mRequestContentType = BackendProvider.RequestContentType.JSON;

        // Both username and password must be non-null, or no auth is sent. For example, "u:p"
        // encodes to "dTpw", without a line break, as a header value may hold none.
        if (_username != null && _password != null) {
            mAuthCredentials = Base64.encodeToString((_username + ":" + _password).getBytes(), Base64.NO_WRAP);
        } else {
            mAuthCredentials = null;
        }
    }


    /**
     * Constructor for public backend access (without Basic Auth).
     *
     * @param _context  Application context (or Activity, Service..).
     * @param _targetURL URL to backend.
     * @param _receiver  Receiver for optionally triggering get the results back.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL, ResultReceiver<BasicDO> _receiver) {
        this(_context, _targetURL, null, null, _receiver);
    }

    /**
     * Constructor for public backend access (without Basic Auth).
     *
     * @param _context  Application context (or Activity, Service..).
     * @param _targetURL URL to backend.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL) {
        this(_context, _targetURL, null, null, null);
    }

    /**
     * Constructor for taking Basic Auth Data which is stored in the resources.
     *
     * @param _context       Application context (or Activity, Service..).
     * @param _targetURL      URL to backend.
     * @param _usernameResId  String resource id for Basic Auth username.
     * @param _passwordResId  String resouce id for Basic Auth password.
     * @param _receiver       Receiver for optionally triggering get the results back.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL, final int _usernameResId, final int _passwordResId, ResultReceiver<BasicDO> _receiver) {
        this(_context, _targetURL, _context.getResources().getString(_usernameResId), _context.getResources().getString(_passwordResId), _receiver);
    }

    /**
     * Constructor for taking Basic Auth Data which is stored in the resources.
     *
     * @param _context       Application context (or Activity, Service..).
     * @param _targetURL      URL to backend.
     * @param _usernameResId  String resource id for Basic Auth username.
     * @param _passwordResId  String resouce id for Basic Auth password.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL, final int _usernameResId, final int _passwordResId) {
        this(_context, _targetURL, _context.getResources().getString(_usernameResId), _context.getResources().getString(_passwordResId), null);
    }

    /**
     * Constructor for explicit Basic Auth data.
     *
     * @param _context  Application context (or Activity, Service..).
     * @param _targetURL URL to backend.
     * @param _username  Basic Auth username.
     * @param _password  Basic Auth password.
     */
    public FeedTaskBasic(final Context _context, final String _targetURL, final String _username, final String _password) {
        this(_context, _targetURL, _username, _password, null);
    }

    /**
     * Buffer size in bytes for the input stream.
     * (Default is <code>8192</code>)
     *
     * @param _bufferSize The buffer size.
     */
    public void setBufferSize(int _bufferSize) {
        mBufferSize = _bufferSize;
    }

    /**
     * Explicitly sets the authorisation credentials that are used just for one task.
     *
     * @param _username  Username
     * @param _password  Password
     */
    public void setAuthCredentials(String _username, String _password) {
        if (_username != null && _password != null) {
            mAuthCredentials = Base64.encodeToString((_username + ":" + _password).getBytes(), Base64.NO_WRAP);
        } else {
            mAuthCredentials = null;
        }
    }

    /**
     * Sets the application name, that is prepended to the default user agent string.
     *
     * @param _appName The application name.
     */
    public void setAppNameForUserAgent(String _appName) {
        // A null name is ignored and the previous value kept. doInBackground applies the name only
        // when it is longer than one character.
        if (_appName != null) {
            mAppNameUserAgent = _appName;
        }
    }

    /**
     * Overwrites the HTTP response encoding, normally this value is coming from the HTTP Content-Type
     * header field.
     *
     * @param _charset For example use "UTF-8" or "ISO-8859-1" (case insensitive) here.
     */
    public void overwriteHttpResponseEncoding(String _charset) {
        mCharsetOverwrite = _charset;
    }

    /**
     * Set what MIME types are accepted by the application via the HTTP Accept header. Separate using
     * commas. Values can have a quality rating appended to indicate the preferred order to look for data,
     * e.g. application/json;q=1.0,image/svg+xml;q=0.8. Wildcards are also supported, so 'image/*' would
     * be interpreted the same way this parameter is in a form, allowing any image type.
     *
     * @param _acceptMimeTypes The MIME types the app is accepting (UTF-8).
     */
    public void setAcceptedMimeTypes(String _acceptMimeTypes) {
        mAccept = _acceptMimeTypes;
    }

    /**
     * Access is provided to overwrite the target url. This will have the same effect as when you
     * initially set your url in the constructor class.
     *
     * @param _targetURL The http endpoint to connect to.
     */
    protected void setTargetURL(String _targetURL) {
        mURLTarget = _targetURL;
    }

    public String getTargetUrl() {
        return mURLTarget;
    }

    /**
     * SetContentBody is used for POST/PUT requests as the HTTP request body of the request. The corresponding content
     * type can be set up for each POST/PUT individual Request.
     *
     * @param _body The string representation of the request body.
     * @param _type The corresponding content type for the request body.
     */
    public void setContentBody(String _body, BackendProvider.ContentType _type) {
        // A null body or type leaves any earlier content body unchanged.
        if (_body != null && _type != null) {
            mContentBody = new BackendProvider.ContentBody(_body, _type);
        }
    }

    public BackendProvider.ContentBody getContentBody() {
        return mContentBody;
    }

    /**
     * Add your own header to the http request.
     *
     * @param _headers Header Array
     */
    public void addRequestHeaders(Header[] _headers) {
        // Replaces any headers set earlier rather than adding to them.
        mHeaders = _headers;
    }

    public Header[] getAdditionalRequestHeaders() {
        return mHeaders;
    }

    /**
     * Enable this for the special case when you have an endpoint, which returns most of its data in
     * the HTTP header.
     * The response header fields will be stored in the resulting BasicDO.
     *
     * @param _flag If true, the header fields are extracted from the backend response.
     */
    public void setExtractResponseHeaderFieldsFromBackendResponse(boolean _flag) {
        mExtractHeaderFields = _flag;
    }

    /**
     * @param _closeStreamAfterParsing boolean if the stream in the BasicDO shall be closed after parsing
     */
    public void setCloseStreamAfterParsing(boolean _closeStreamAfterParsing) {
        // With false, the stream handed to parseStream stays open, and closing it is left to
        // whoever keeps it.
        this.mCloseStreamAfterParsing = _closeStreamAfterParsing;
    }

    /**
     * Per default GET is used as a request method.
     * Explicitly GET, POST, PUT and DELETE are supported.
     *
     * @param _method The request method.
     */
    @SuppressWarnings("JavaDoc")
    public void setRequestMethod(BackendProvider.RequestMethod _method) {
        mRequestType = _method;
    }

    /**
     * Returns the request method. GET if not set otherwise.
     *
     * @return The request method.
     */
    public BackendProvider.RequestMethod getRequestMethod() {
        return mRequestType;
    }

    /**
     * Set the RequestContentType (@see de.obvovan.lib.backend.BackendProvider.RequestContentType )
     * for Requests generating JSONObject objects (e.g. JSON, CACHED_JSON, INSTANCE_FOLLOW).
     *
     * @param _type The request format type.
     */
    @SuppressWarnings("JavaDoc")
    public void setRequestContentType(BackendProvider.RequestContentType _type) {
        mRequestContentType = _type;
    }

    /**
     * This overwrites the default caching behaviour.
     *
     * @param _flag Disable caching by setting it to {@code true}.
     */
    @SuppressWarnings("JavaDoc")
    public void disableCaching(boolean _flag) {
        mAllowCaching = !_flag;
    }

    /**
     * The HTTP response is stored locally in a temporary file and will only be used for the file download.
     *
     * @param _flag Enable or disable download to go functionality.
     */
    @SuppressWarnings("JavaDoc")
    public void setDownloadToGo(boolean _flag) {
        mDownloadToGo = _flag;
    }

    /**
     * If called with the parameter value {@code false}, the request library will not automatically follow
     * HTTP redirects. The default value is {@code true}.
     *
     * @param _allow Enable or disable the automatic redirect following
     */
    @SuppressWarnings("JavaDoc")
    public void setFollowRedirects(boolean _allow) {
        mFollowRedirects = _allow;
    }

    /**
     * Determine if the event to be posted via the event bus, is a sticky event.
     * Use this if other classes, that are instantiating later in your situation
     * (such as widgets, update checker) are needing it certainly.
     *
     * @param _flag The sticky flag.
     */
    @SuppressWarnings("JavaDoc")
    public void setPostSticky(boolean _flag) {
        mPostSticky = _flag;
    }

    public void executeParallel(Boolean... _args) {
        // executeOnExecutor exists from API 11 on. From then on, plain execute runs tasks one
        // after another, so the pool executor lets several tasks run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _args);
        } else {
            execute(_args);
        }
    }

    @Override
    protected BasicDO doInBackground(Boolean... args) {
        JSONObject json = null;
        BasicDO ds = null;
        boolean ignoreCache = false;
        boolean parsingError = false;

        // The first argument means "ignore cache". No arguments means the cache may be used.
        if (args.length > 0) {
            ignoreCache = args[0];
        }

        BackendProvider backend = BackendProvider.getInstance(mContext);
        backend.setBufferSize(mBufferSize);

        // Requires at least two characters, so a one-character app name is never applied.
        if (mAppNameUserAgent != null && mAppNameUserAgent.length() > 1) {
            backend.changeUserAgentPrefix(mAppNameUserAgent);
        }


        // Backend call
        RequestResult result = backend.callBackend(
                mRequestType,
                mRequestContentType,
                mURLTarget,
                mContentBody,
                mHeaders,
                mAuthCredentials,
                ignoreCache,
                mAllowCaching,
                mCharsetOverwrite,
                mAccept,
                mFollowRedirects,
                mExtractHeaderFields,
                mDownloadToGo);
        

        // Inspect RequestResult
        try {

            // Content that is neither a JSONObject nor an InputStream, such as null, leaves ds
            // null. The empty dataset below is then used.
            Object o = result.getContent();

            if (o instanceof JSONObject) {
                json = (JSONObject) o;
                ds = parseData(json);
            } else if (o instanceof InputStream) {

                try {
                    ds = parseStream((InputStream) o);
                } finally {
                    // Closed also when parseStream throws.
                    if (mCloseStreamAfterParsing) {
                        ((InputStream) o).close();
                    }
                }
            }

        } catch (JSONException _e) {
            parsingError = true;
            LL.error("Error parsing " + mURLTarget, _e);
        } catch (IOException _e) {
            parsingError = true;
            LL.error("Error parsing " + mURLTarget, _e);
        } catch (Exception _e) // Catch all not parsed Exceptions
        {
            parsingError = true;
            LL.error("Error parsing " + mURLTarget, _e);
        }


        // If DataObject was not parsed correctly create empty class
        if (ds == null) {
            ds = createEmptyDataset();
        }

        // Parse meta_cellular data
        if (json != null) {
            // From here on json holds only the "meta_cellular" object of the response. For stream
            // results the meta information comes with the result itself.
            json = json.optJSONObject(BackendProvider.KEY_META);
        } else if (result instanceof StreamRequestResult) {
            json = ((StreamRequestResult) result).getMetaInfo();
        }
        // createEmptyDataset is abstract and may return null, so this is checked again.
        if (ds!=null) {
            parseMetaInfo(ds, json);

            ds.setHeaderFields(result.getHeaderFields());
        }

        // If parsing error occured set errorcode to invalid data
        if (parsingError && ds != null && ds.getErrorCode() == BackendError.ErrorType.NONE) {
            BackendProvider.modifyMetaStatus(BackendError.ErrorType.INVALID_DATA, ds);
            removeCachedFeedFromDatabase();
        }

        return ds;
    }

    /**
     * Removes the feeds database entry, that holds the feeds raw JSON data. Useful,
     * if a feed is fetched, that causes a parsing error.
     */
    public void removeCachedFeedFromDatabase() {
        try {
            DatabaseCore db = DatabaseCore.getInstance(mContext);
            String id = mURLTarget;
            if (mContentBody != null) {
                id += mContentBody.getBody();
            }
            db.deleteCachedFeedByURL(id);
        } catch (SQLiteException _ex) {
            LL.warn("Could not remove broken feed from database.", _ex);
        }
    }


    /**
     * Should be overriden to parse JSONObject.
     *
     * @return Object to pass to onPostExecute.
     */
    protected abstract BasicDO parseData(JSONObject data) throws JSONException;

    /**
     * Should be overriden to parse InputStream.
     *
     * @return Object to pass to onPostExecute.
     */
    protected abstract BasicDO parseStream(InputStream is) throws IOException;

    /**
     * Creates an Dataset with default exception message.
     */
    protected abstract BasicDO createEmptyDataset();

    /**
     * Posted on the bus in place of a null result.
     */
    protected ErrorDO createErrorDataset() {
        return new ErrorDO();
    }

    @Override
    protected void onPostExecute(BasicDO _ds) {
        // The receiver is called before the bus post and may receive null. Bus subscribers get an
        // ErrorDO instead.
        if (mReceiver != null) mReceiver.onResult(_ds);
        if (_ds != null) {
            BusProvider.post(_ds, mPostSticky);
        } else {
            BusProvider.post(createErrorDataset(), mPostSticky);
        }
    }


    /**
     * Parse the meta information from the response json and stores it in the DataSet Object
     *
     * @param _ds   Dataset to store values in.
     * @param _meta JSON Object ("meta_cellular")
     */
    private static void parseMetaInfo(BasicDO _ds, JSONObject _meta) {

        if (_ds != null && _meta != null) {

            _ds.setRequestSuccess(_meta.optBoolean("state"));
            _ds.setRequestedURL(_meta.optString("url"));
            _ds.setResponseURL(_meta.optString("response_url"));
            _ds.setCacheStatus(_meta.optString("cache_status"));
            _ds.setHttpStatus(_meta.optInt("http_status"));
            _ds.setContentLength(_meta.optInt("content_length"));
            _ds.setErrorMessage(_meta.optString("error_message"));
            _ds.setRequestDate(_meta.optString("request_date"));

            try {
                // optString returns "" for a missing key, and valueOf("") throws. The error code
                // then keeps its current value.
                _ds.setErrorCode(BackendError.ErrorType.valueOf(_meta.optString("error_type")));
            } catch (IllegalArgumentException _e) {
                // No error code found
            }
        }
    }

}
