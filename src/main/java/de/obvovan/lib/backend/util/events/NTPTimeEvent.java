/*
 * Event that carries a Calendar holding a time obtained over NTP. The value is set once in the
 * constructor and cannot be reassigned.
 */
package de.obvovan.lib.backend.util.events;

import java.util.Calendar;

public class NTPTimeEvent {

    //------------------------------------------------------------------------------------
    // ***** Fields ****
    //------------------------------------------------------------------------------------

    private final Calendar mNtpTime;

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    public NTPTimeEvent(final Calendar _ntpTime) {
        mNtpTime = _ntpTime;
    }

    //------------------------------------------------------------------------------------
    // ***** Getter/Setter ****
    //------------------------------------------------------------------------------------

    public Calendar getNtpTime() {
        // Returns the same Calendar object without copying it, so a receiver that changes it
        // changes it for every other holder of this event.
        return mNtpTime;
    }
}
