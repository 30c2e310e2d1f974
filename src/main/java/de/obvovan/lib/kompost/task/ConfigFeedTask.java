/*
 * Refreshes a preference file from a remote JSON object on AsyncTask's background thread, then
 * reports to the receiver on the main thread. doInBackground first tries download and install, and
 * only that path stamps last_config_update. If the download fails, it either stops or, with force
 * install, sends the asset file through the same readFully and install. Each top-level key is
 * stored with a type taken from its JSON value. Keys missing from the feed keep their old values.
 */
package de.obvovan.lib.kompost.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.obvovan.lib.kompost.log.LL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the config feed (a JSON object) and writes each top-level value into the given shared
 * preferences. When the download fails and the install is forced, the default file from the
 * assets is written instead. The receiver gets false only when a forced install found no config.
 */
public class ConfigFeedTask extends AsyncTask<Void, Void, Boolean> {

	private static final int TIMEOUT = 10000;
	private static final String LAST_CONFIG_UPDATE = "last_config_update";

	private final Context mContext;
	private final String mConfigURI;
	private final String mDefaultFile;
	private final String mPrefsName;
	private final ResultReceiver<Boolean> mReceiver;
	private final boolean mForceInstall;

	public ConfigFeedTask(Context _context, String _configURI, String _defaultFile, String _prefsName, ResultReceiver<Boolean> _receiver, boolean _forceInstall) {
		// The application context is kept, so a pending task does not hold the caller's context.
		mContext = _context.getApplicationContext();
		mConfigURI = _configURI;
		mDefaultFile = _defaultFile;
		mPrefsName = _prefsName;
		mReceiver = _receiver;
		mForceInstall = _forceInstall;
	}

	public ConfigFeedTask(Context _context, String _configURI, String _defaultFile, String _prefsName, ResultReceiver<Boolean> _receiver) {
		this(_context, _configURI, _defaultFile, _prefsName, _receiver, false);
	}

	@Override
	protected Boolean doInBackground(Void... _params) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
		try {
			// download runs before prefs.edit is evaluated, so a network failure leaves no edit
			// pending. The timestamp is committed together with the values inside install.
			install(download(), prefs.edit().putLong(LAST_CONFIG_UPDATE, System.currentTimeMillis()));
			return true;
		} catch (IOException | JSONException _e) {
			LL.warn("Could not download config feed " + mConfigURI, _e);
		}
		// A failed download without force install still reports true, and the previously stored
		// config stays as it was.
		if (!mForceInstall) {
			return true;
		}
		try {
			// Installing the defaults leaves last_config_update untouched. readFully closes the
			// asset stream even when reading fails.
			install(readFully(mContext.getAssets().open(mDefaultFile)), prefs.edit());
			return true;
		} catch (IOException | JSONException _e) {
			LL.error("Could not install default config " + mDefaultFile, _e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean _result) {
		if (mReceiver != null) {
			mReceiver.onResult(_result);
		}
	}

	private String download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mConfigURI).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 becomes an IOException, which doInBackground handles like
			// a network failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return readFully(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes every top-level value with its own type; nested objects and arrays as their JSON text.
	 */
	private static void install(String _json, SharedPreferences.Editor _editor) throws JSONException {
		JSONObject config = new JSONObject(_json);
		Iterator<String> keys = config.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = config.get(key);
			// The order of the checks matters, because Integer and Long are tested before Number.
			// So 3 is stored as an int and 1.5 as a float. All other values go through toString,
			// so JSONObject.NULL is stored as the text null.
			if (value instanceof Boolean) {
				_editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				_editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				_editor.putLong(key, (Long) value);
			} else if (value instanceof Number) {
				_editor.putFloat(key, ((Number) value).floatValue());
			} else {
				_editor.putString(key, value.toString());
			}
		}
		// commit writes synchronously, which is acceptable here because install runs off the main
		// thread.
		_editor.commit();
	}

	private static String readFully(InputStream _is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = _is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			_is.close();
		}
	}
}
