package de.solvera.util;

import android.content.Context;
import android.text.format.DateUtils;

import de.obvovan.lib.kompost.prefs.BasePrefs;
import de.solvera.model.Device;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide holder of persisted app settings. It also builds the local or remote paths for
 * flows, images, JSON definitions and HTML pages.
 */
public final class Prefs extends BasePrefs {

    private static final String PREVIOUS_VERSION = "previous_version";
    private static final String VERSION = "version";
    private static final String DEVICE_ID = "deviceId";
    private static final String FLOW_NAME = "flow_name";
    private static final String LAST_UPDATED_HTML_FILES_VERSIONCODE = "lastUpdatedHtmlFilesVersionCode";
    private static final String CLOSE_APP = "clApp";
    /**
     * Default for both the stored and the previous version, so with neither saved no update counts
     * as pending.
     */
    private static final String INITIAL_VERSION_NUMBER = "1.0";
    private static final String LAST_TIME_FEED_CHECKED = "";
    private static final String BASE_URL_REMOTE = "base_url";
    private static final String TRACKING_ENABLED = "trackingEnabled";
    private static final String TRACKING_ACTIVE = "trackingActive";
    private static final String PRIVACY_CONTENT = "privacyContent";

    private static final String COMMON_IMAGES = "common";
    private static final String DEVICE_IMAGES = "devices";
    private static final String IMAGES_DIR = "images";
    private static final String COMPRESSION_EXT = ".zip";
    private static final String FLOWS_DIR = "flows";
    private static final String HTML_DIR = "html";
    private static final String DEVICE_DEFINITIONS = "devices.json";
    private static final String SCREEN_DEFINITIONS = "screens.json";

    public static final String IMPRINT = "imprint.html";
    public static final String HOTLINE = "hotline.html";
    public static final String PRIVACY = "privacy.html";

    private static Prefs sInstance = null;

    private Prefs(Context _context) {
        super(_context);
    }

    /**
     * Only the first call creates the instance. Later calls return it unchanged and ignore the
     * context they pass.
     */
    public static Prefs createInstance(Context _context) {
        if (sInstance == null) {
            sInstance = new Prefs(_context);
        }
        return sInstance;
    }

    /**
     * Callers must run createInstance first, otherwise this throws instead of returning null.
     */
    public static Prefs getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Prefs.getInstance called before Prefs.createInstance");
        }
        return sInstance;
    }

    public void saveCurrentDeviceId(int deviceID) {
        mPreferences.edit().putInt(DEVICE_ID, deviceID).apply();
    }

    public int getCurrentDeviceId() {
        // Returns -1 while no device has been saved.
        return mPreferences.getInt(DEVICE_ID, -1);
    }

    // -----------------------------------------------------------------
    //  Version handling
    // -----------------------------------------------------------------

    public boolean getShouldCloseApp() {
        return mPreferences.getBoolean(CLOSE_APP, false);
    }

    public void setShouldCloseApp(boolean _close) {
        mPreferences.edit().putBoolean(CLOSE_APP, _close).apply();
    }

    public boolean isUpdatePending() {
        // Versions compare as decimal numbers, e.g. "1.0" < "1.1" means an update is pending. A
        // stored value that is not a number makes Float.valueOf throw NumberFormatException.
        return Float.valueOf(getPreviousVersion()) < Float.valueOf(getVersion());
    }

    public String getVersion() {
        return mPreferences.getString(VERSION, INITIAL_VERSION_NUMBER);
    }

    private String getPreviousVersion() {
        return mPreferences.getString(PREVIOUS_VERSION, INITIAL_VERSION_NUMBER);
    }

    public void setPreviousVersion(String _previousVersion) {
        mPreferences.edit().putString(PREVIOUS_VERSION, _previousVersion).apply();
    }

    /**
     * Asks for a feed check only when a check date was stored and it lies at least two whole days
     * from today. Returns false when no date was ever stored.
     */
    public boolean needToCheckConfigFeed() {
        boolean needsCheck = false;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");
        long lastTimeFeedChecked = 0L;
        long currentTime = 0L;


        if (!getLastTimeFeedChecked().isEmpty()) {
            try {
                lastTimeFeedChecked = dateFormatter.parse(getLastTimeFeedChecked()).getTime();
                // Today is formatted and parsed again so it drops its time of day, like the stored
                // value. Both then stand for midnight of their day.
                currentTime = dateFormatter.parse(dateFormatter.format(new Date())).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Integer division counts whole days: 172,800,000 ms / 86,400,000 = 2, so true.
            // Anything under two days rounds down to 1 or 0. Math.abs makes a stored date in the
            // future count the same way.
            if (Math.abs((currentTime - lastTimeFeedChecked) / DateUtils.DAY_IN_MILLIS) >= 2) {
                needsCheck = true;
            }

        }
        return needsCheck;
    }

    public String getLastTimeFeedChecked() { return mPreferences.getString(LAST_TIME_FEED_CHECKED,""); }

    /**
     * Stored as "ddMMyyyy", so only the day survives, not the time.
     */
    public void setLastTimeFeedChecked(Date _lastTimeFeedCheckedDate) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");
        String lastTimeFeedChecked = dateFormatter.format(_lastTimeFeedCheckedDate);

        mPreferences.edit().putString(LAST_TIME_FEED_CHECKED, lastTimeFeedChecked).apply();
    }

    /**
     * Check if the user has already answered the tracking question.
     * @return True, as soon as the user has answered the question.
     */
    public boolean trackingQuestionAnswered() {
        // The question counts as answered once any value was written, true or false.
        return mPreferences.contains(TRACKING_ACTIVE);
    }

    /**
     * Check if tracking is globally enabled.
     * @return True, if tracking is globally enabled.
     */
    public boolean isTrackingEnabled() {
        return mPreferences.getBoolean(TRACKING_ENABLED, false);
    }

    /**
     * Check if tracking is enabled.
     * @return True, if tracking is enabled.
     */
    public boolean isTrackingActive() {
        // Defaults to true, so before the question is answered this reports tracking as active.
        return mPreferences.getBoolean(TRACKING_ACTIVE, true);
    }

    public void setTrackingIsActive(boolean trackingActive) {
        mPreferences.edit().putBoolean(TRACKING_ACTIVE, trackingActive).apply();
    }

    // -----------------------------------------------------------------
    //  Internal Utility Functions
    // -----------------------------------------------------------------

    /**
     * Retrieve the base url of this app.
     *
     * @return A formatted url that is compatible with this specific installation.
     */
    private String getBaseUrl(Context _context) {
        // While an update is pending, every path built on this points at the remote base URL.
        // Otherwise it points at the app's files directory. Only the remote branch gets a
        // separator added here, because the local one already ends with it.
        return isUpdatePending() ? getRemoteBaseUrl() + File.separator : getLocalBaseUrl(_context);
    }

    /**
     * Get the remote url where we can download media content from.
     *
     * @return Remote url or null.
     */
    private String getRemoteBaseUrl() {
        return mPreferences.getString(BASE_URL_REMOTE, null);
    }

    /**
     * Get the local url that we will use to load cached media content from.
     *
     * @return Local url or an empty path.
     */
    private String getLocalBaseUrl(Context _context) {
        // With a null context the result is "", so the paths built from it become relative, e.g.
        // "flows/<name>".
        return _context != null ? _context.getFilesDir().getPath() + File.separator : "";
    }



    // -----------------------------------------------------------------
    //  Image file name provision
    // -----------------------------------------------------------------

    private String getZipDir(Context _context) {
        return getBaseUrl(_context) + IMAGES_DIR + File.separator;
    }

    /**
     * Path to a zip file.
     * @param _device Device to retrieve the zip file for.
     */
    public String getZipPath(Context _context, String _dpi, Device _device) {
        // Example: "<base>images/xhdpi/<baseImage>.zip".
        return getZipDir(_context) + _dpi + File.separator + _device.getBaseImage() + COMPRESSION_EXT;
    }

    /**
     * Path to the app zip file.
     * @return Path to a zip file.
     */
    public String getCommonImagesZipPath(Context _context, String _dpi) {
        return getZipDir(_context) + _dpi + File.separator + COMMON_IMAGES + COMPRESSION_EXT;
    }

    /**
     * Path to the common device image zip file.
     * @return Path to a zip file.
     */
    public String getDeviceImagesZipPath(Context _context, String _dpi) {
        return getZipDir(_context) + _dpi + File.separator + DEVICE_IMAGES + COMPRESSION_EXT;
    }

    /**
     * Retrieve the DPI specific folder of the local filesystem.
     * @param _baseFolderName Base folder name. Should be devices, common or the name of a specific device.
     */
    public static String getImagesForDeviceFolder(Context _context, String _baseFolderName) {
        // Always local, whatever the update state.
        return _context.getFilesDir().getPath() + File.separator + _baseFolderName;
    }

    public String getRemoteImagesForDeviceFolder(Context _context, String _baseNameFolder) {
        // Remote layout: "<remote>/images/<dpi>/<folder>". The dpi comes from Util.getDPIString.
        return getRemoteBaseUrl() + File.separator + IMAGES_DIR + File.separator + Util.getDPIString(_context) + File.separator + _baseNameFolder;
    }

    /**
     * Retrieve the folder that contains all the common images.
     * @return Folder as string.
     */
    public static String getCommonImagesFolder(Context _context) {
        return _context.getFilesDir().getPath() + File.separator + COMMON_IMAGES;
    }

    /**
     * Retrieve the folder that contains all the device specific images.
     * @return Folder as string.
     */
    public static String getDeviceImagesFolder(Context _context) {
        return _context.getFilesDir().getPath() + File.separator + DEVICE_IMAGES;
    }
    public String getRemoteDeviceImagesFolder(Context _context) {
        // Remote layout: "<remote>/images/<dpi>/devices", as for the device folders above.
        return getRemoteBaseUrl() + File.separator + IMAGES_DIR + File.separator + Util.getDPIString(_context) + File.separator + DEVICE_IMAGES;
    }

    // -----------------------------------------------------------------
    //  Flow file name provision
    // -----------------------------------------------------------------

    /**
     * Retrieve the flows dir.
     * @return The flows url with the appropriate download path from the remote location.
     */
    public String getFlowsDir(Context _context) { return getBaseUrl(_context) + FLOWS_DIR + File.separator; }

    /**
     * Retrieve the flows dir.
     * @return The flows url with the appropriate internal path.
     */
    public String getLocalFlowsDir(Context _context) { return getLocalBaseUrl(_context) + FLOWS_DIR + File.separator; }

    /**
     * Retrieve the flow file name.
     * @return Flow file name.
     */
    public String getFlowName(Context _context) { return getFlowsDir(_context) + mPreferences.getString(FLOW_NAME, null); }

    /**
     * Only the file name is stored. getFlowName prefixes the flows dir each time it is read.
     */
    public void setFlowName(String _flow) { mPreferences.edit().putString(FLOW_NAME, _flow).apply(); }


    // -----------------------------------------------------------------
    //  Json definitions file name provision
    // -----------------------------------------------------------------

    public String getDevicesUrl(Context _context) {
        return getBaseUrl(_context) + DEVICE_DEFINITIONS;
    }

    public String getLocalDevicesUrl(Context _context) {
        return getLocalBaseUrl(_context) + DEVICE_DEFINITIONS;
    }

    public String getScreensUrl(Context _context) {
        return getBaseUrl(_context) + SCREEN_DEFINITIONS;
    }

    public String getLocalScreensUrl(Context _context) {
        return getLocalBaseUrl(_context) + SCREEN_DEFINITIONS;
    }


    // -----------------------------------------------------------------
    //  HTML files provision
    // -----------------------------------------------------------------

    /**
     * Get the base url for all the html files.
     * @return Full file path for the html directory.
     */
    public String getHtmlDir(Context _context) {
        return getBaseUrl(_context) + HTML_DIR + File.separator;
    }

    /**
     * Get the base url for all the html files from the internal filesystem,
     * @return Full file path for the html directory in the internal filesystem.
     */
    public String getLocalHtmlDir(Context _context) {
        return getLocalBaseUrl(_context) + HTML_DIR + File.separator;
    }

    public String getImprintUrl(Context _context) {
        return getHtmlDir(_context) + IMPRINT;
    }

    public String getLocalImprintUrl(Context _context) {
        return getLocalHtmlDir(_context) + IMPRINT;
    }

    public String getHotlineUrl(Context _context) {
        return getHtmlDir(_context) + HOTLINE;
    }

    public String getLocalHotlineUrl(Context _context) {
        return getLocalHtmlDir(_context) + HOTLINE;
    }

    public String getPrivacyUrl(Context _context) {
        return getHtmlDir(_context) + PRIVACY;
    }

    public String getLocalPrivacyUrl(Context _context) {
        return getLocalHtmlDir(_context) + PRIVACY;
    }

    public String getPrivacyContent() {
        return mPreferences.getString(PRIVACY_CONTENT, "");
    }

    public int getLastUpdatedHtmlFilesVersionCode() {
        // Returns 0 while HTML files were never recorded as updated.
        return mPreferences.getInt(LAST_UPDATED_HTML_FILES_VERSIONCODE, 0);
    }

    public void setLastUpdatedHtmlFilesVersionCode(int versionCode) {
        mPreferences.edit().putInt(LAST_UPDATED_HTML_FILES_VERSIONCODE, versionCode).apply();
    }
}
