/*
 * Unpacks a zip bundled in the app's assets into an output directory on a background thread and
 * reports the outcome to an optional listener. Progress is published as UpdateStatus values.
 * doInBackground records any caught exception in mException, and onPostExecute reads it to choose
 * between onUnzipComplete and onUnzipError.
 */
package de.solvera.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.obvovan.lib.kompost.log.LL;
import de.solvera.data.UpdateImagesEvent;
import de.solvera.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class UnzipTask extends AsyncTask<String, UpdateImagesEvent.UpdateStatus, String>
{

    private Util.UnzipListener mListener = null;
    private Context mContext = null;
    private String mOutputDir;
    private Exception mException;

	public UnzipTask(final Context _context, final String _outputDir, final Util.UnzipListener _listener) {
		mOutputDir = _outputDir;
        mContext = _context;
		mListener = _listener;
	}
	
	@Override
	protected void onPostExecute(final String _result)
	{
		if (mListener != null) {
			// If unpackZip returns false, mException stays null, so the listener still gets
			// onUnzipComplete.
			if (mException == null) {
				mListener.onUnzipComplete();
			} else {
				mListener.onUnzipError(mException);
			}
		}
	}
	
	@Override
	protected String doInBackground(final String... _params) {
		Log.v("Unzip", "Unzipping " + _params[0] + " to " + mOutputDir);
		InputStream in = null;

		try
		{
			// The first parameter is an asset path opened through the AssetManager, not a
			// file-system path.
			final String path = _params[0];
			in = mContext.getAssets().open(path);
            publishProgress(UpdateImagesEvent.UpdateStatus.UPDATE);
			if (Util.unpackZip(in, mOutputDir))
			{
                publishProgress(UpdateImagesEvent.UpdateStatus.FINISHED);
                return mOutputDir;
            }
			else
			{
                return null;
            }
        } catch (final NullPointerException _e) {
			LL.error("Could not retrieve base zip file.", _e);
			mException = _e;
            return null;
        } catch (final IOException _e) {
			_e.printStackTrace();
            publishProgress(UpdateImagesEvent.UpdateStatus.ERROR);
            mException = _e;
            return null;
        } finally {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (final Exception _e)
            {
            }
        }
	}

}
