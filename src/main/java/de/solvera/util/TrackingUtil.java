package de.solvera.util;

import android.content.Context;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;

import de.obvovan.lib.backend.util.NetworkUtils;
import de.solvera.enums.FlowStatus;
import de.solvera.model.DataService;
import de.solvera.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * General purpose Tracking helper class. Helps to limit the amount of tracking code within the individual fragments.
 */
public class TrackingUtil {

    /**
     * Track the start of timed action.
     * @param _context Context
     * @param _screenName Name of the screen we track this timed action for.
     */
    public static void trackTimedActionStart(Context _context, String _screenName) {

        // The same map is sent with both calls below. The timed action is keyed by flow name plus
        // screen name.
        Map<String, Object> data = new HashMap<>();
        // The flow name is a full path from Prefs, remote or local depending on whether an update
        // is pending.
        String flowName = Prefs.getInstance().getFlowName(_context);
        data.put("flow.name", flowName);
        data.put("wait.flow", "start");
        Analytics.trackTimedActionStart(flowName + _screenName, data);
        Analytics.trackAction(_screenName, data);
    }

    /**
     * Track the end of timed action.
     * @param _context Context
     * @param _screenName Name of the screen we track this timed action for.
     */
    public static void trackTimedActionEnd(Context _context, String _screenName) {

        Map<String, Object> data = new HashMap<>();
        String flowName = Prefs.getInstance().getFlowName(_context);
        data.put("flow.name", flowName);
        data.put("wait.flow", "finish");
        // Ends the timed action started under the same flow name plus screen name.
        Analytics.trackTimedActionEnd(flowName + _screenName, null);
        Analytics.trackAction(_screenName, data);
    }

    /**
     * Track the skipping of a timed action.
     * @param _context Context
     * @param _screenName Name of the screen we track this timed action for.
     */
    public static void trackTimedActionSkipped(Context _context, String _screenName) {

        Map<String, Object> data = new HashMap<>();
        String flowName = Prefs.getInstance().getFlowName(_context);
        data.put("flow.name", flowName);
        data.put("wait.flow", "abort");
        Analytics.trackAction(_screenName, data);
    }

    /**
     * Track the cancelling of any flow.
     * @param _screenName Name of the screen we track this timed action for.
     */
    public static void trackCancelFlow(String _screenName) {
        Map<String, Object> data = new HashMap<>();
        data.put("flow.state", FlowStatus.Cancel.getId());
        Analytics.trackAction(_screenName, data);
    }

    /**
     * Provide the current network connection type as string.
     * @param _context Context
     * @return WiFi, GSM, 3G or "No Connection" ... yeah, thats really all we support ^^
     */
    public static String getConnectionType(Context _context) {

        // Only 2G, 3G and Wi-Fi get a label. Every other value reports "No Connection".
        byte type = NetworkUtils.getCurrentNetworkType(_context);

        String connectionType;
        switch(type) {
            case NetworkUtils.NETWORK_TYPE_2G:
                connectionType = "GSM";
                break;
            case NetworkUtils.NETWORK_TYPE_3G:
                connectionType = "3G";
                break;
            case NetworkUtils.NETWORK_TYPE_WIFI:
                connectionType = "WiFi";
                break;
            default:
                connectionType = "No Connection";
                break;
        }
        return connectionType;
    }

    /**
     * Tracking a screen state change for an activity, a fragment pager or any other context based thing.
     * @param _context Context
     * @param _screenName Screen name.
     */
    public static void trackScreen(Context _context, String _screenName) {
        // A fresh map, because the overload below writes into the map it receives.
        Map<String, Object> data = new HashMap<>();
        trackScreen(_context, _screenName, data);
    }

    /**
     * Tracking a screen state change for an activity, a fragment pager or any other context based thing with additional data.
     * @param _context Context
     * @param _screenName Screen name.
     * @param data hashmap to add to tracking
     */
    public static void trackScreen(Context _context, String _screenName, Map<String, Object> data) {

        Prefs prefs = Prefs.getInstance();
        int currentDeviceId = prefs.getCurrentDeviceId();
        // The device is omitted from the data when no device matches the stored id, e.g. while
        // none was saved (-1).
        Device device = DataService.getInstance(_context).getDevice(currentDeviceId);
        String flowName = prefs.getFlowName(_context);

        if (device != null) {
            data.put("device", device.getName());
        }

        if (!TextUtils.isEmpty(flowName)) {
            data.put("flow.name", flowName);
        }

        data.put("screen.name", _screenName);
        data.put("network", getConnectionType(_context));
        Analytics.trackState(_screenName, data);
    }

     /**
     * Track a hotline call
     */
    public static void trackHotlineCall() {
        Map<String, Object> data = new HashMap<>();
        Analytics.trackAction("Call Hotline", data);
    }

    /**
     * Track success
     */
    public static void trackSuccess(String _screenName) {
        Map<String, Object> data = new HashMap<>();
        data.put("flow.state", "success");
        // With a null context the flow path is remote while an update is pending, and relative
        // ("flows/<name>") otherwise.
        String flowName = Prefs.getInstance().getFlowName(null);
        data.put("flow.name", flowName);

        Analytics.trackAction(_screenName, data);
    }

    /**
     * Track hotline state
     */
    public static void trackHotline(String _screenName) {
        Map<String, Object> data = new HashMap<>();
        data.put("flow.state", "hotline");
        String flowName = Prefs.getInstance().getFlowName(null);
        data.put("flow.name", flowName);

        Analytics.trackAction(_screenName, data);
    }
}
