package de.obvovan.lib.backend.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.obvovan.lib.kompost.log.LL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class BackendUtil {

    //------------------------------------------------------------------------------------
    // ***** Constants ****
    //------------------------------------------------------------------------------------

    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * 1024 * 8 = 8192 characters for the reader buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    //------------------------------------------------------------------------------------
    // ***** Public Methods ****
    //------------------------------------------------------------------------------------

    /**
     * @return App version name, "0.0" if no context is given or the package is not found.
     */
    public static String getAppVersionString(final Context _context) {
        // Stays "0.0" when there is no context or the package lookup fails. A null versionName
        // from the package info is returned as is.
        String appVersion = "0.0";
        if (_context != null) {
            try {
                final PackageManager pm = _context.getPackageManager();
                final PackageInfo pInfo = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                if (pInfo != null) {
                    appVersion = pInfo.versionName;
                }
            } catch (final PackageManager.NameNotFoundException _e) {
                LL.error("Package name not found in order to query app version", _e);
            }
        }
        return appVersion;
    }

    /**
     * Converts an InputStream to a String using default charset 'utf-8'. Closes the stream.
     */
    public static String convertStreamToString(InputStream _is) {
        return convertStreamToString(_is, DEFAULT_CHARSET);
    }

    /**
     * Converts an InputStream to a String using given charset. Closes the stream.
     */
    public static String convertStreamToString(InputStream _is, final String _charset) {
        return convertStreamToString(_is, _charset, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Converts an InputStream to a String using given charset and buffer size. Closes the stream.
     * Falls back to 'utf-8' if the charset is not supported.
     *
     * @return The content without the trailing line break, null on read error.
     */
    public static String convertStreamToString(InputStream _is, final String _charset, final int _bufferSize) {
        String result = null;
        final StringBuilder outputBuilder = new StringBuilder();
        try {
            BufferedReader reader;
            try {
                // readLine strips "\n", "\r\n" or "\r", so every line break in the result comes
                // out as "\n".
                reader = new BufferedReader(new InputStreamReader(_is, _charset), _bufferSize);
            } catch (final UnsupportedEncodingException _e) {
                reader = new BufferedReader(new InputStreamReader(_is, DEFAULT_CHARSET), _bufferSize);
            }
            String string;
            while ( (string = reader.readLine()) != null) {
                outputBuilder.append(string + "\n");
            }
            result = outputBuilder.toString();
            // Only one trailing break is removed. "a\r\nb\n" gives "a\nb", "a\n\n" gives "a\n",
            // and an empty stream gives "" rather than null.
            if (result.endsWith("\n")) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (final IOException _e) {
            // On a read error, result is still null, so callers get null and never partial text.
            _e.printStackTrace();
        } finally {
            try {
                // Runs on every path, so the caller's stream is always closed here and must not be
                // reused.
                _is.close();
            } catch (final IOException _e) {
                _e.printStackTrace();
            }
        }
        return result;
    }
}
