/*
 * Base for tasks whose target may be a local file path or a web URL. A target not starting with
 * "http" is opened as a file and handed to the subclass's parseStream. Anything else goes through
 * FeedTaskBasic's own loading, with stream content type set in the constructor. Subclasses supply
 * parseStream; the JSON and empty-dataset hooks here return null.
 */
package de.solvera.tasks;

import android.content.Context;
import android.util.Log;

import de.obvovan.lib.backend.BackendProvider;
import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.task.FeedTaskBasic;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataTask extends FeedTaskBasic
{
	
	public DataTask(final Context context, final String targetURL, final ResultReceiver<BasicDO> receiver)
	{
		super(context, targetURL, receiver);
		setRequestContentType(BackendProvider.RequestContentType.STREAM);
	}
	
	@Override
	protected BasicDO parseData(final JSONObject jsonObject) throws JSONException
	{
		return null;
	}
	
	@Override
	protected BasicDO createEmptyDataset()
	{
		return null;
	}
	
	@Override
	protected BasicDO doInBackground(final Boolean... ignoreCache)
	{
		BasicDO bdo = null;
		final String targetUrl = getTargetUrl();
		if (targetUrl != null)
		{
			// The prefix test also matches "https", so both schemes take the network path. A null
			// target skips both branches and returns null.
			if (!targetUrl.startsWith("http"))
			{
				InputStream inputStream = null;
				try
				{
					inputStream = new FileInputStream(targetUrl);
					bdo = parseStream(inputStream);
				}
				catch (final IOException | RuntimeException e)
				{
					// An open, read or parse failure (e.g. an empty or malformed file) yields null,
					// not an empty dataset.
					Log.w("DataTask", "cannot open", e);
				}
				finally
				{
					try
					{
						if (inputStream != null)
							inputStream.close();
					}
					catch (final IOException e)
					{
					}
				}
			}
			else
			{
				bdo = super.doInBackground(ignoreCache);
			}
		}
		
		return bdo;
	}
	
}
