/*
 * Gives out one process-wide Otto event bus, so posters and subscribers meet on the same static
 * instance through post and getBus. ThreadEnforcer.MAIN makes Otto reject register, unregister and
 * post calls made off the main thread.
 */
package de.obvovan.lib.backend.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {

    //------------------------------------------------------------------------------------
    // ***** Fields ****
    //------------------------------------------------------------------------------------

    private static Bus sBus = new Bus(ThreadEnforcer.MAIN);

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    private BusProvider() {
        //Should not be invoked
    }

    //------------------------------------------------------------------------------------
    // ***** Public State Methods ****
    //------------------------------------------------------------------------------------

    public static void post(final Object _event, final boolean _makeSticky) {
        // Otto delivers the event synchronously to each subscriber registered for its type before
        // this returns.
        sBus.post(_event);
    }

    /**
     * Returns the same instance on every call. Subscribers register here.
     */
    public static Bus getBus() {
        return sBus;
    }

}
