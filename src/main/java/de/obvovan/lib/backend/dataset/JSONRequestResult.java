package de.obvovan.lib.backend.dataset;

import de.obvovan.lib.backend.BackendProvider;

import org.json.JSONObject;

public class JSONRequestResult extends RequestResult
{
    /**
     * Create a new JsonRequestResult Object
     * @param _type     RequestContentType which is returned to the client
     * @param _content  JSONObject content of the result
     */
    public JSONRequestResult(BackendProvider.RequestContentType _type, JSONObject _content)
    {
        // The JSONObject is stored as untyped content, so getContent() returns Object and callers
        // cast back.
        super(_type, _content);
    }
}
