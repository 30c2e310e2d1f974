/*
 * Collects what comes back from one backend response (body text or stream, content type, ETag,
 * expiry, last-modified and server times, status code, length, final URL, headers and an error) in
 * a mutable holder. It is filled through setters and read through getters. No setter checks or
 * converts its argument, so each getter returns exactly what was last set, or the field default.
 */
package de.obvovan.lib.backend;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * This class holds all the infos which are returned from the backend.
 * The mInputStream field holds a stream which only has to be filled in case of a stream request
 */
public class BackendResult
{
    /**
     * Sentinel default for mStatusCode, so a result that never received a status can be told apart
     * from any real HTTP status. Real HTTP statuses are never negative.
     */
    public static final int STATUS_UNSET = -1;

    private InputStream             mInputStream;
    private String                  mResponseContent;
    private String                  mResponseContentType;
    private String                  mEtag;
    /**
     * These time values are plain longs that default to 0 until set. Their unit and epoch are
     * whatever the caller of the setter supplied.
     */
    private long                    mExpiryTime;
    private long                    mLastModified;
    private long                    mServerDate;
    private int                     mStatusCode             = STATUS_UNSET;
    private int                     mContentLength;
    private String                  mResponseUrl;
    /**
     * Stays null until setError is called. No other setter clears it, so a result can carry
     * content and an error at the same time.
     */
    private BackendError            mError;
    private Map<String, List<String>> mResponseHeaderFields;

    public String getContent()
    {
        return mResponseContent;
    }

    public String getResponseContentType()
    {
        return mResponseContentType;
    }
    
    public String getEtag()
    {
        return mEtag;
    }
    
    public long getExpiryTime()
    {
        return mExpiryTime;
    }

    public long getLastModified()
    {
        return mLastModified;
    }
    
    public int getStatusCode()
    {
        return mStatusCode;
    }

    public int getContentLength()
    {
        return mContentLength;
    }

    public long getServerDate()
    {
        return mServerDate;
    }
    public void setContent(String _content)
    {
        mResponseContent = _content;
    }

    public void setContentType(String _type)
    {
        mResponseContentType = _type;
    }

    public void setEtag(String _etag)
    {
        mEtag = _etag;
    }

    public void setExpiryTime(long _expiryTime)
    {
        mExpiryTime = _expiryTime;
    }

    public void setLastModified(long _lastModified)
    {
        mLastModified = _lastModified;
    }

    public void setStatusCode(int _statusCode)
    {
        mStatusCode = _statusCode;
    }

    public void setContentLength(int _bytes)
    {
        mContentLength = _bytes;
    }

    public void setServerDate(long _serverDate)
    {
        mServerDate = _serverDate;
    }

    public void setError(BackendError _em)
    {
        mError = _em;
    }

    public BackendError getError()
    {
        return mError;
    }

    public void setContentInputStream(InputStream _is)
    {
        mInputStream = _is;
    }

    public InputStream getContentInputStream()
    {
        return mInputStream;
    }

    public String getResponseUrl()
    {
        return mResponseUrl;
    }

    public void setResponseUrl(String _responseUrl)
    {
        mResponseUrl = _responseUrl;
    }

    /**
     * The map is kept as given, not copied, so later changes the caller makes to it are visible
     * through getHeaderFields.
     */
    public void setHeaderFields(Map<String, List<String>> _headers)
    {
        mResponseHeaderFields = _headers;
    }

    public Map<String, List<String>> getHeaderFields()
    {
        return mResponseHeaderFields;
    }
}
