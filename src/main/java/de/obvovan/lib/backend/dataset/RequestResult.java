package de.obvovan.lib.backend.dataset;

import de.obvovan.lib.backend.BackendProvider;

import java.util.List;
import java.util.Map;

/**
 * Content is held as Object; each subclass fixes its actual type through its constructor. Header
 * fields are not set by the constructor and stay null until setHeaderFields.
 */
public abstract class RequestResult
{
    private BackendProvider.RequestContentType mType;
    private Object                  mContent;
    private Map<String, List<String>> mResponseHeaderFields;

    /**
     * Create a new RequestResult Object
     * @param _type     RequestContentType which is returned to the client
     * @param _content  The content of the result
     */
    public RequestResult(BackendProvider.RequestContentType _type, Object _content)
    {
        mType = _type;
        mContent = _content;
    }

    public BackendProvider.RequestContentType getContentType()
    {
        return mType;
    }

    public Object getContent()
    {
        return mContent;
    }

    public void setHeaderFields(Map<String, List<String>> _headers)
    {
        mResponseHeaderFields = _headers;
    }

    public Map<String, List<String>> getHeaderFields()
    {
        return mResponseHeaderFields;
    }
}
