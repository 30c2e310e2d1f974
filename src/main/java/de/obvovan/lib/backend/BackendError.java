/*
 * Pairs an ErrorType category with a free-text message describing a backend failure; both are set
 * only by the constructor and have getters but no setters.
 */
package de.obvovan.lib.backend;

public class BackendError
{
    private ErrorType   mType;
    private String      mMessage;

    public BackendError(ErrorType _type, String _message)
    {
        mType = _type;
        mMessage = _message;
    }

    public ErrorType getType()
    {
        return mType;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public enum ErrorType
    {
        NONE,
        WRONG_URL,
        WLAN_NOT_AUTHORIZED,
        TIMEOUT,
        INVALID_DATA,
        INVALID_CALL,
        NO_CONNECTION,
        EMPTY_DATA,
        UNKNOWN
    }
}
