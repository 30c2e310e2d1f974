/*
 * Mutable holder for two independent connectivity flags, being online and having wifi on, which
 * are set and read through plain accessors and printed together by toString.
 */
package de.solvera.data.model;

public class ConnectivityResult {

    private boolean mOnline;
    private boolean mWifiOn;

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean _online) {
        mOnline = _online;
    }

    public boolean isWifiOn() {
        return mWifiOn;
    }

    public void setWifiOn(boolean _wifiOn) {
        mWifiOn = _wifiOn;
    }

    @Override
    public String toString() {
        return "ConnectivityResult [mOnline=" + mOnline + ", mWifiOn=" + mWifiOn + "]";
    }
}
