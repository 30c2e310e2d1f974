/*
 * Common base for data objects returned from backend requests. It records success, requested and
 * response URLs, HTTP status, content length, cache status, error code and message, request date,
 * response headers and an arbitrary attached object. Fields are plain mutable state set one at a
 * time. The only conversion happens in setCacheStatus, which parses a name into CacheType.
 */
package de.obvovan.lib.backend.dataset;

import de.obvovan.lib.backend.BackendError;
import de.obvovan.lib.backend.CacheType;

import java.util.List;
import java.util.Map;

public abstract class BasicDO
{
    private Object                  mObjectHolder;
    private boolean                 mRequestSuccess;
    private String                  mRequestedURL;
    private String                  mResponseURL;
    private int                     mHttpStatus;
    private int                     mContentLength;
    private CacheType               mCacheStatus;
    private BackendError.ErrorType  mErrorCode;
    private String                  mErrorMessage;
    private String                  mRequestDate;
    private Map<String, List<String>> mHeaderFields;

    /**
     * Cache status starts at CACHE_TYPE_UNSET and setCacheStatus never assigns null, so
     * getCacheStatus never returns null. Other fields keep Java defaults: false, 0 or null.
     */
    public BasicDO()
    {
        mCacheStatus = CacheType.CACHE_TYPE_UNSET;
    }

    public boolean isRequestSuccess()
    {
        return mRequestSuccess;
    }

    public void setRequestSuccess(boolean _requestSuccess)
    {
        mRequestSuccess = _requestSuccess;
    }

    public int getHttpStatus()
    {
        return mHttpStatus;
    }

    public void setHttpStatus(int _httpStatus)
    {
        mHttpStatus = _httpStatus;
    }

    public void setContentLength(int _bytes)
    {
        mContentLength = _bytes;
    }

    public int getContentLenght()
    {
        return mContentLength;
    }

    public CacheType getCacheStatus()
    {
        return mCacheStatus;
    }

    /**
     * Parses the name with CacheType.valueOf, which is exact and case-sensitive.
     * "CACHE_TYPE_UNSET" matches. Null, "cache_type_unset" or any unknown name leaves the previous
     * status in place without reporting an error.
     */
    public void setCacheStatus(String _cacheStatus)
    {
        if(_cacheStatus != null)
        {
            try
            {
                mCacheStatus = CacheType.valueOf(_cacheStatus);
            }
            catch (IllegalArgumentException e)
            {
                //do nothing
            }
        }
    }

    public BackendError.ErrorType getErrorCode()
    {
        return mErrorCode;
    }

    public void setErrorCode(BackendError.ErrorType _errorCode)
    {
        mErrorCode = _errorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public void setErrorMessage(String _errorMessage)
    {
        mErrorMessage = _errorMessage;
    }

    public String getRequestDate()
    {
        return mRequestDate;
    }

    public void setRequestDate(String _requestDate)
    {
        mRequestDate = _requestDate;
    }

    public void setRequestedURL(String _url)
    {
        mRequestedURL = _url;
    }

    public String getRequestedURL()
    {
        return mRequestedURL;
    }

    public String getResponseURL()
    {
        return mResponseURL;
    }

    public void setResponseURL(String _responseURL)
    {
        mResponseURL = _responseURL;
    }

    public void setHeaderFields(Map<String, List<String>> _headers)
    {
        mHeaderFields = _headers;
    }

    public Map<String, List<String>> getHeaderFields()
    {
        return mHeaderFields;
    }

    /**
     * Holds any object without a type check, so callers must cast it back to the type they stored.
     */
    public void setObjectHolder(Object _o)
    {
        mObjectHolder = _o;
    }

    public Object getObjectHolder()
    {
        return mObjectHolder;
    }
}
