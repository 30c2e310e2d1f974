/*
 * Wraps an InputStream as RequestResult content tagged with a RequestContentType, and carries an
 * optional JSONObject of meta information that stays null until setMetaInfo is called.
 */
package de.obvovan.lib.backend.dataset;

import de.obvovan.lib.backend.BackendProvider;

import java.io.InputStream;

import org.json.JSONObject;

public class StreamRequestResult extends RequestResult
{
    private JSONObject mMetaInfo;

    public StreamRequestResult(BackendProvider.RequestContentType _type, InputStream _content)
    {
        super(_type, _content);
    }

    public void setMetaInfo(JSONObject _j)
    {
        mMetaInfo = _j;
    }

    public JSONObject getMetaInfo()
    {
        return mMetaInfo;
    }
}
