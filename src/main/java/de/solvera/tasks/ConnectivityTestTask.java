/*
 * Tests whether one URL answers, in the background, and posts the outcome on the shared event bus.
 * The Wi-Fi check comes first. Only on Wi-Fi does the task send an HTTP HEAD request with fixed
 * timeouts. The ConnectivityResult built in doInBackground goes to onPostExecute, which hands it
 * to an internal receiver that posts it through BusProvider.
 */
package de.solvera.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import de.obvovan.lib.backend.util.NetworkUtils;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.data.model.ConnectivityResult;
import de.obvovan.lib.backend.util.BusProvider;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectivityTestTask extends AsyncTask<String, Void, ConnectivityResult> {
	private final String mUrl;
	private Context mContext;
	/**
	 * Timeouts are in milliseconds: up to 5 s to open the connection, then up to 10 s waiting for
	 * data on the socket.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 10000;

	/**
	 * Bridges the result to the bus, so callers subscribe to ConnectivityResult events instead of
	 * passing a callback.
	 */
	private final ResultReceiver<ConnectivityResult> mReceiver = new ResultReceiver<ConnectivityResult>() {
		@Override
		public void onResult(final ConnectivityResult _result) {
			BusProvider.getBus().post(_result);
		}
	};

	public ConnectivityTestTask(final Context _context, final String _targetURL) {
		this.mContext = _context;
		mUrl = _targetURL;
	}

    @SuppressLint("NewApi")
	public void executeParallel() {
		// In API Level 11 and above, multiple AsycnTasks can be executed
		// simultaneously by using the executeOnExecutor() method
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(THREAD_POOL_EXECUTOR, mUrl);
		} else {
			execute(mUrl);
		}
	}

	@Override
	protected ConnectivityResult doInBackground(final String... _params) {
		final ConnectivityResult res = new ConnectivityResult();
		if (NetworkUtils.getCurrentNetworkType(mContext) == NetworkUtils.NETWORK_TYPE_WIFI) {
			res.setWifiOn(true);
			checkConnectivity(mUrl, res);
		} else {
			res.setOnline(false);
		}

		return res;
	}

	@Override
	protected void onPostExecute(final ConnectivityResult _result) {
		if (mReceiver != null) {
			mReceiver.onResult(_result);
		}
	}

	private void checkConnectivity(final String _url, final ConnectivityResult _res) {
		/** Set connection timeout and socket timeout parameters */
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		final HttpClient client = new DefaultHttpClient(httpParameters);
		final HttpHead headRequest = new HttpHead(_url);
		try {
			final HttpResponse response = client.execute(headRequest);
			final StatusLine status = response.getStatusLine();
			// Any response code of 200 or higher counts as online, so a 404 reply still sets
			// online to true. A protocol or I/O failure, timeouts included, marks the result
			// offline.
			if (status.getStatusCode() >= 200) {
				_res.setOnline(true);
			} else {
				_res.setOnline(false);
			}
		} catch (final ClientProtocolException e) {
			_res.setOnline(false);
		} catch (final IOException e) {
			_res.setOnline(false);
		} finally {
			// Shutting down in finally releases this per-call client whether the request returned
			// or threw.
			client.getConnectionManager().shutdown();
		}
	}
}
