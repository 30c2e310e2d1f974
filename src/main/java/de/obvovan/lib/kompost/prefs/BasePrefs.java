/*
 * Loads cellular.properties from the class path to get the config feed URI and default file, then
 * opens the app's private shared preferences. The check method starts a ConfigFeedTask when an
 * hour has passed since the stored last update or when the app's version code differs from the
 * stored one; otherwise it reports true to the receiver at once. The static helpers turn JSON
 * arrays into Lists, with nested objects and arrays converted recursively into Maps and Lists.
 */
package de.obvovan.lib.kompost.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ConfigFeedTask;
import de.obvovan.lib.kompost.task.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePrefs {
	/**
	 * A stored last_config_update older than this triggers a download.
	 */
	private static final long UPDATE_INTERVAL = DateUtils.HOUR_IN_MILLIS;
	private static final String VERSION_CODE = "kompost_version_code";

	private static final String CELLULAR_PROPERTIES = "cellular.properties";

	private String mPrefsName;
	protected SharedPreferences mPreferences;
	private String mConfigURI;
	private String mDefaultFile;
	private Properties mProperties;

	/**
	 * Throws IllegalStateException unless both properties are present, because every task launch
	 * needs them.
	 */
	protected BasePrefs(Context _context) {
		mProperties = loadCellularProperties(_context);
		setConfigURI(mProperties.getProperty("config_feed"));
		setDefaultFile(mProperties.getProperty("default_file"));

		if (mConfigURI == null || mDefaultFile == null) {
			throw new IllegalStateException("cellular.properties must exist on the class path (the Java resources, not the assets) with a config_feed and default_file");
		}

		// This is the same name the platform uses for an app's default shared preferences, and the
		// task receives it too.
		mPrefsName = _context.getPackageName() + "_preferences";
		mPreferences = _context.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Returns true only when a task was started. Example: nothing stored yet gives lastUpdate 0
	 * and lastVersion -1, so both flags are set and a forced install runs.
	 */
	public boolean checkDownloadConfigFeed(Context _context, ResultReceiver<Boolean> _receiver) {
		boolean download = false;
		boolean forceInstall = false;
		long lastUpdate = mPreferences.getLong("last_config_update", 0);
		int lastVersion = mPreferences.getInt(VERSION_CODE, -1);
		int currentVersion = getCurrentVersionCode(_context);

		if (LL.isVerboseEnabled()) LL.verbose(String.format("lastVersion=%d currentVersion=%d lastUpdate=%d", lastVersion, currentVersion, lastUpdate));

		if (System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL) {
			download = true;
		}

		if (lastVersion != currentVersion) {
			forceInstall = true;
			// The new version code is saved before the task runs, so a failed task does not force
			// an install again on the next check.
			mPreferences.edit().putInt(VERSION_CODE, currentVersion).commit();
		}

		if (download || forceInstall) {
			new ConfigFeedTask(_context, mConfigURI, mDefaultFile, mPrefsName, _receiver, forceInstall).execute();
		} else {
			// With no task to run, the receiver is called synchronously on the caller's thread.
			_receiver.onResult(true);
		}
		return download || forceInstall;
	}

	/**
	 * Downloads without checking time or version, and stores the current version code as soon as
	 * the task is started, not after its result.
	 */
	public void downloadConfigFeed(Context _context, ResultReceiver<Boolean> _receiver) {
		new ConfigFeedTask(_context, mConfigURI, mDefaultFile, mPrefsName, _receiver).execute();
		mPreferences.edit().putInt(VERSION_CODE, getCurrentVersionCode(_context)).commit();
	}

	private int getCurrentVersionCode(Context _context) {
		int currentVersion;
		try {
			currentVersion = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException _e) {
			currentVersion = mPreferences.getInt(VERSION_CODE, -1);
			LL.warn("Could not determine package version", _e);
		}
		return currentVersion;
	}

	/**
	 * A missing resource or a read error yields empty or partial Properties, which makes the
	 * constructor throw.
	 */
	public static Properties loadCellularProperties(Context _context) {
		Properties props = new Properties();
		InputStream is = _context.getClassLoader().getResourceAsStream(CELLULAR_PROPERTIES);
		if (is != null) {
			try {
				props.load(is);
			} catch (IOException _e) {
				LL.error("Could not read " + CELLULAR_PROPERTIES, _e);
			} finally {
				try {
					is.close();
				} catch (IOException _e) {
					// a failed close is ignored
				}
			}
		}
		return props;
	}

	/**
	 * Returns null if the string is not a valid JSON array.
	 */
	public static List jsonArrayStringToArrayList(String _jsonArrayAsString) {
		List list;
		try {
			JSONArray jsonArray = new JSONArray(_jsonArrayAsString);
			list = jsonArrayToArrayList(jsonArray);
		} catch (JSONException e) {
			list = null;
			LL.error("String cant be converted to JSONArray: ", e);
		}
		return list;
	}

	/**
	 * Any failure on an element discards the whole list and returns null.
	 */
	public static List jsonArrayToArrayList(JSONArray jsonArray) {
		List list = new ArrayList();
		try {
			for (int index = 0; index < jsonArray.length(); index++) {
				list.add(fromJson(jsonArray.get(index)));
			}
		} catch (JSONException e) {
			list = null;
			LL.error("String content cant be converted to JSON: ", e);
		} catch (Exception e) {
			list = null;
			LL.error("String content cant be converted to JSON: ", e);
		}
		return list;
	}

	private static Map toMap(JSONObject object) throws JSONException {
		Map map = new HashMap();

		Iterator keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Object value = object.get(key);

			map.put(key, fromJson(value));
		}
		return map;
	}

	/**
	 * JSONObject.NULL is not Java null, so it is returned unchanged.
	 */
	private static Object fromJson(Object json) throws JSONException {
		if (json == null) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return jsonArrayToArrayList((JSONArray) json);
		} else {
			return json;
		}
	}

	protected void setConfigURI(String _configURI) {
		this.mConfigURI = _configURI;
	}

	protected void setDefaultFile(String _defaultFile) {
		this.mDefaultFile = _defaultFile;
	}

	/**
	 * Replacing the properties does not update the config URI or default file read in the
	 * constructor.
	 */
	protected void setProperties(Properties _properties) {
		this.mProperties = _properties;
	}

	protected Properties getProperties() {
		return mProperties;
	}

}
