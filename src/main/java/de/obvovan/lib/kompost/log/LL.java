/*
 * Static logging facade over android.util.Log, with one group of methods per level, and four
 * overloads per level: default tag sTag or an explicit tag, each with or without a Throwable.
 * Verbose through warn first ask Log.isLoggable using sTag and only write when it allows the
 * level. Error skips that check and always writes. Because sTag is public, static and not final,
 * changing it affects every later call from any thread.
 */
package de.obvovan.lib.kompost.log;

import android.util.Log;

/**
 * Static helper for logging. Uses the tag "CELL" by default.
 *
 */
public final class LL {

    //------------------------------------------------------------------------------------
    // ***** Fields ****
    //------------------------------------------------------------------------------------

    public static String sTag = "CELL";

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    private LL() {
    }

    //------------------------------------------------------------------------------------
    // ***** Public Methods for Loggers ****
    //------------------------------------------------------------------------------------

    // verbose
    //---------

    public static void verbose(final String _msg) {
        // Android's default level for a tag is INFO, so verbose and debug output is dropped unless
        // the level of sTag is lowered, for example with the log.tag system property.
        if (isVerboseEnabled()) {
            Log.v(sTag, _msg);
        }
    }

    public static void verbose(final String _msg, final Throwable _tr) {
        if (isVerboseEnabled()) {
            Log.v(sTag, _msg, _tr);
        }
    }

    /**
     * The message goes out under _tag, but the level check still uses sTag. That means the level
     * set for _tag itself has no effect here.
     */
    public static void verbose(final String _tag, final String _msg) {
        if (isVerboseEnabled()) {
            Log.v(_tag, _msg);
        }
    }

    public static void verbose(final String _tag, final String _msg, final Throwable _tr) {
        if (isVerboseEnabled()) {
            Log.v(_tag, _msg, _tr);
        }
    }

    public static boolean isVerboseEnabled() {
        // On older Android versions isLoggable throws IllegalArgumentException for tags longer
        // than 23 characters, so sTag must stay short.
        return Log.isLoggable(sTag, Log.VERBOSE);
    }

    // debug
    //-------

    public static void debug(final String _msg) {
        if (isDebugEnabled()) {
            Log.d(sTag, _msg);
        }
    }

    public static void debug(final String _msg, final Throwable _tr) {
        if (isDebugEnabled()) {
            Log.d(sTag, _msg, _tr);
        }
    }

    public static void debug(final String _tag, final String _msg) {
        if (isDebugEnabled()) {
            Log.d(_tag, _msg);
        }
    }

    public static void debug(final String _tag, final String _msg, final Throwable _tr) {
        if (isDebugEnabled()) {
            Log.d(_tag, _msg, _tr);
        }
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(sTag, Log.DEBUG);
    }


    // info
    //------

    public static void info(final String _msg) {
        if (isInfoEnabled()) {
            Log.i(sTag, _msg);
        }
    }

    public static void info(final String _msg, final Throwable _tr) {
        if (isInfoEnabled()) {
            Log.i(sTag, _msg, _tr);
        }
    }

    public static void info(final String _tag, final String _msg) {
        if (isInfoEnabled()) {
            Log.i(_tag, _msg);
        }
    }

    public static void info(final String _tag, final String _msg, final Throwable _tr) {
        if (isInfoEnabled()) {
            Log.i(_tag, _msg, _tr);
        }
    }

    public static boolean isInfoEnabled() {
        return Log.isLoggable(sTag, Log.INFO);
    }


    // warn
    //------

    public static void warn(final String _msg) {
        if (isWarnEnabled()) {
            Log.w(sTag, _msg);
        }
    }

    public static void warn(final String _msg, final Throwable _tr) {
        if (isWarnEnabled()) {
            Log.w(sTag, _msg, _tr);
        }
    }

    public static void warn(final String _tag, final String _msg) {
        if (isWarnEnabled()) {
            Log.w(_tag, _msg);
        }
    }

    public static void warn(final String _tag, final String _msg, final Throwable _tr) {
        if (isWarnEnabled()) {
            Log.w(_tag, _msg, _tr);
        }
    }

    public static boolean isWarnEnabled() {
        return Log.isLoggable(sTag, Log.WARN);
    }

    // error
    //-------

    public static void error(final String _msg) {
        // No isLoggable check here, so errors always reach the log, whatever level is set for the
        // tag.
        Log.e(sTag, _msg);
    }

    public static void error(final String _msg, final Throwable _tr) {
        Log.e(sTag, _msg, _tr);
    }

    public static void error(final String _tag, final String _msg) {
        Log.e(_tag, _msg);
    }

    public static void error(final String _tag, final String _msg, final Throwable _tr) {
        Log.e(_tag, _msg, _tr);
    }

}
