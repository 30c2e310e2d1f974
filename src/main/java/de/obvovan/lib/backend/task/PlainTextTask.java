/*
 * Downloads a URL as text. The request type is set to a cached stream, so FeedTaskBasic passes the
 * response stream to parseStream, which reads it whole into a DOPlainText.
 */
package de.obvovan.lib.backend.task;

import android.content.Context;

import de.obvovan.lib.backend.BackendProvider;
import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.dataset.DOPlainText;
import de.obvovan.lib.backend.util.BackendUtil;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Task for Plain Text URLs e.g RSS-Feeds, HTML
 *
 */
public class PlainTextTask extends FeedTaskBasic {

    public PlainTextTask(Context _context, String _url, ResultReceiver<BasicDO> _receiver) {
        super(_context, _url, _receiver);
        setRequestContentType(BackendProvider.RequestContentType.CACHED_STREAM);

    }

    public PlainTextTask(Context _context, String _url) {
        this(_context, _url, null);
    }

    @Override
    protected DOPlainText createEmptyDataset() {
        return new DOPlainText();
    }

    @Override
    protected BasicDO parseData(JSONObject _json)throws JSONException {
        // No JSON result is expected here; returning null makes the base class fall back to
        // createEmptyDataset.
        return null;
    }

    @Override
    protected DOPlainText parseStream(InputStream _is) throws IOException {
        DOPlainText ds = new DOPlainText();
        // The base class closes the stream after this returns, unless closing was turned off.
        ds.setText(BackendUtil.convertStreamToString(_is));
        // null means the response could not be read; the base class then marks the data invalid.
        if (ds.getText() == null) {
            throw new IOException("Could not read the response");
        }

        return ds;
    }

}
