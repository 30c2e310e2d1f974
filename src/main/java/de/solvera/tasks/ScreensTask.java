/*
 * Loads the screen definitions as a list of Screen objects, which Gson parses from the JSON that
 * DataTask reads from a file or URL. While Prefs reports a pending update, the raw JSON is also
 * kept. It is paired with the local screens path in a path-to-content map stored on the result.
 */
package de.solvera.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.model.Screen;
import de.solvera.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ScreensTask extends DataTask
{
	public ScreensTask(final Context _context, final String _targetURL, final ResultReceiver<BasicDO> receiver)
	{
		super(_context, _targetURL, receiver);
	}

	@Override
	protected BasicDO parseStream(final InputStream _inputStream) throws IOException
	{
		final String screenDefinitions = IOUtils.toString(_inputStream, "UTF8");
		final List<Screen> screenList = new Gson().fromJson(screenDefinitions, new TypeToken<List<Screen>>()
		{
		}.getType());
		// Null array entries are removed, so the list held by ScreenListDO has no null elements.
		screenList.removeAll(Collections.singleton(null));
		final ScreenListDO screenListDO = new ScreenListDO(screenList);
		if (Prefs.getInstance().isUpdatePending())
			screenListDO.setScreenDefinitions(screenDefinitions);
		return screenListDO;
	}
	
	@Override
	protected BasicDO createEmptyDataset()
	{
		return null;
	}
	
	@Override
	protected BasicDO doInBackground(final Boolean... _ignoreCache)
	{
		final ScreenListDO result = (ScreenListDO) super.doInBackground(_ignoreCache);
		final HashMap<String, String> pathToFileMap = new HashMap<String, String>();
		// With an update pending, a null result or empty definitions return null. Without one, the
		// result passes through unchanged and may itself be null.
		if (Prefs.getInstance().isUpdatePending())
			if (result == null || result.getScreenDefinitions() == null || result.getScreenDefinitions().isEmpty()) return null;
			else pathToFileMap.put(Prefs.getInstance().getLocalScreensUrl(mContext), result.getScreenDefinitions());
		// Reached with a non-null result whenever an update is pending, because the check above
		// returned early otherwise.
		if (Prefs.getInstance().isUpdatePending())
			result.setPathToFileMap(pathToFileMap);
		return result;
	}
	
	public static class ScreenListDO extends BasicDO
	{
		private final List<Screen> screens;
		private String screenDefinitions;
		/**
		 * Set only during a pending update; null otherwise.
		 */
		private HashMap<String, String> pathToFileMap;
		
		public String getScreenDefinitions()
		{
			return screenDefinitions;
		}
		
		public void setScreenDefinitions(final String _screenDefinitions)
		{
			screenDefinitions = _screenDefinitions;
		}
		
		public HashMap<String, String> getPathToFileMap()
		{
			return pathToFileMap;
		}
		
		public void setPathToFileMap(final HashMap<String, String> _pathToFileMaps)
		{
			pathToFileMap = _pathToFileMaps;
		}
		
		public ScreenListDO(final List<Screen> screens)
		{
			this.screens = screens;
		}
		
		public List<Screen> getScreens()
		{
			return screens;
		}
	}
}
