/*
 * Reports the device's connection state and builds the User-Agent value sent with requests. Both
 * network queries go through getActiveNetworkInfo, which asks the ConnectivityManager for the
 * active network. It yields null when there is none or the service is missing. isOnline only
 * checks that this network is connected, while getCurrentNetworkType also maps its type and mobile
 * subtype onto the byte constants. The class holds no state and cannot be instantiated.
 */
package de.obvovan.lib.backend.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Network state and User-Agent helpers.
 */
public final class NetworkUtils {

    //------------------------------------------------------------------------------------
    // ***** Constants ****
    //------------------------------------------------------------------------------------

    public static final byte NETWORK_TYPE_NONE = 0;
    /**
     * These are the values returned by getCurrentNetworkType; 2G and 3G refine a mobile
     * connection, and MOBILE covers every subtype not listed.
     */
    public static final byte NETWORK_TYPE_OTHER = 1;
    public static final byte NETWORK_TYPE_WIFI = 2;
    public static final byte NETWORK_TYPE_MOBILE = 3;
    public static final byte NETWORK_TYPE_2G = 4;
    public static final byte NETWORK_TYPE_3G = 5;

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    private NetworkUtils() {
    }

    //------------------------------------------------------------------------------------
    // ***** Public Methods ****
    //------------------------------------------------------------------------------------

    /**
     * @param _appName put in front of the agent when given, e.g. "MyApp de.my.app/1.2 (Android 14; Pixel)"
     */
    public static String getUserAgentString(final Context _context, final String _appName) {
        // A null or empty app name adds neither a prefix nor a leading space, so the agent then
        // starts with the package name.
        final String prefix = _appName != null && !_appName.isEmpty() ? _appName + " " : "";
        // The version text comes from BackendUtil.getAppVersionString, and manufacturer and model
        // are joined by one space inside the parentheses.
        return prefix + _context.getPackageName() + "/" + BackendUtil.getAppVersionString(_context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static boolean isOnline(final Context _context) {
        final NetworkInfo info = getActiveNetworkInfo(_context);
        // A network that exists but is still connecting counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * @return {@link #NETWORK_TYPE_WIFI}, {@link #NETWORK_TYPE_2G} (GSM), {@link #NETWORK_TYPE_3G},
     * {@link #NETWORK_TYPE_MOBILE} for other mobile networks, {@link #NETWORK_TYPE_OTHER} or
     * {@link #NETWORK_TYPE_NONE} without a connection.
     */
    public static byte getCurrentNetworkType(final Context _context) {
        final NetworkInfo info = getActiveNetworkInfo(_context);
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        // Only WIFI and MOBILE are told apart; every other connection type returns
        // NETWORK_TYPE_OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Subtypes missing from both lists, such as LTE, fall through to the default and
                // return NETWORK_TYPE_MOBILE.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NETWORK_TYPE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NETWORK_TYPE_3G;
                    default:
                        return NETWORK_TYPE_MOBILE;
                }
            default:
                return NETWORK_TYPE_OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(final Context _context) {
        final ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network, so callers see NONE or
        // offline instead of an exception.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
