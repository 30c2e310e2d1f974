/*
 * Base class for the app's screens: on every create, and again on resume when Prefs says the feed
 * is due, it asks Prefs to check the config feed. When the check lets the app proceed, it loads
 * devices, screens and HTML files through DataService and merges their path-to-content maps into
 * one. Once all three loads have reported, onConfigLoaded applies the tracking choice to Adobe
 * and, if an update is pending, writes the merged files to disk. Resume and pause register and
 * unregister the activity on the event bus, so subclasses' subscriber methods only receive events
 * while the screen is in front.
 */
package de.solvera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.activities.SplashActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.model.DataService;
import de.solvera.model.Device;
import de.solvera.model.Screen;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Prefs;
import de.solvera.util.Util;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class BaseActivity extends ActionBarActivity {
    private Prefs mPrefs;
    /**
     * Maps a local file path to the text content to be written there; built by merging the three
     * DataService results, and never cleared between feed checks.
     */
    private HashMap<String, String> pathToFileMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.actionbar_title));
        // Adobe Config gets this activity as context on every screen, while App already set the
        // application context at start.
        Config.setContext(this);
        Config.setDebugLogging(false);
        mPrefs = Prefs.createInstance(getApplicationContext());
        // The receiver holds this activity and calls closeApp when the feed check does not allow
        // the app to proceed.
        mPrefs.checkDownloadConfigFeed(this, new ConfigFeedResultReceiver(this));

        ActionBar actionBar = getSupportActionBar();
        // The splash screen's action bar is left untouched; the welcome screen shows no home or up
        // button, as it is the target of backHome.
        if (!(this instanceof SplashActivity) && actionBar != null) {
            actionBar.setHomeButtonEnabled(!(this instanceof WelcomeActivity));
            actionBar.setDisplayHomeAsUpEnabled(!(this instanceof WelcomeActivity));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After handling home, control still falls through to super, so the item is also passed to
        // the platform handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                backHome();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void backHome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing welcome screen to the front and finishes
        // the activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Prefs.getInstance().setFlowName(null);
    }

    private class ConfigFeedResultReceiver implements ResultReceiver<Boolean> {

        /**
         * One receiver is created per feed check, so this count covers only that check's three
         * loads: devices, screens and HTML files. The loads may finish in any order; the one that
         * brings the count to zero triggers onConfigLoaded.
         */
        private volatile int callbackCount = 3;
        private final Context context;

        public ConfigFeedResultReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onResult(Boolean proceed) {
            if (proceed) {
                DataService.getInstance(context).getDevices(new DataService.DevicesListener() {
                    @Override
                    public void onDevicesLoaded(List<Device> devices, HashMap<String, String> pathToFileMap) {
                        callbackCount--;
                        if (pathToFileMap != null) {
                            // The first non-null map becomes the field itself, and later maps are
                            // put into that same object; on a duplicate path the later load's
                            // content wins.
                            if (BaseActivity.this.pathToFileMap != null) {
                                BaseActivity.this.pathToFileMap.putAll(pathToFileMap);
                            } else {
                                BaseActivity.this.pathToFileMap = pathToFileMap;
                            }
                        }
                        if (callbackCount == 0) {
                            onConfigLoaded();
                        }
                    }
                });

                DataService.getInstance(context).getScreens(new DataService.ScreensListener() {
                    @Override
                    public void onScreensLoaded(List<Screen> screens, HashMap<String, String> pathToFileMap) {
                        callbackCount--;
                        if (pathToFileMap != null) {
                            if (BaseActivity.this.pathToFileMap != null) {
                                BaseActivity.this.pathToFileMap.putAll(pathToFileMap);
                            } else {
                                BaseActivity.this.pathToFileMap = pathToFileMap;
                            }
                        }
                        if (callbackCount == 0) {
                            onConfigLoaded();
                        }
                    }
                });

                DataService.getInstance(context).getHtmlFiles(new DataService.HtmlFileListener() {
                    @Override
                    public void onHtmlFilesLoaded(HashMap<String, String> pathToFileMap) {
                        callbackCount--;
                        if (pathToFileMap != null) {
                            if (BaseActivity.this.pathToFileMap != null) {
                                BaseActivity.this.pathToFileMap.putAll(pathToFileMap);
                            } else {
                                BaseActivity.this.pathToFileMap = pathToFileMap;
                            }
                        }
                        if (callbackCount == 0) {
                            onConfigLoaded();
                        }
                    }
                });

            } else {
                // A feed check that does not let the app proceed ends the app through the shared
                // close flag rather than only this screen.
                closeApp();
            }
        }
    }

    protected void onConfigLoaded() {
        // Opt-in needs both flags; either being false sends opt-out, the same rule as at App
        // start.
        MobilePrivacyStatus newStatus = (Prefs.getInstance().isTrackingEnabled() && Prefs.getInstance().isTrackingActive()) ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
        Config.setPrivacyStatus(newStatus);

        // An update counts as loaded once its devices and screens arrived; until then it stays pending.
        boolean updateLoaded = pathToFileMap != null && pathToFileMap.containsKey(mPrefs.getLocalDevicesUrl(getApplicationContext()))
                && pathToFileMap.containsKey(mPrefs.getLocalScreensUrl(getApplicationContext()));
        if (Prefs.getInstance().isUpdatePending() && updateLoaded) {
            // The configured directory paths end in one extra character, taken here to be a
            // trailing separator, which is cut off before building the File. For example,
            // "…/flows/" becomes "…/flows". mkdir creates only this last level, so the parent must
            // already exist.
            String flowsDirPath = mPrefs.getLocalFlowsDir(getApplicationContext()).substring(0, mPrefs.getLocalFlowsDir(getApplicationContext()).length() - 1);
            String htmlDirPath = mPrefs.getLocalHtmlDir(getApplicationContext()).substring(0, mPrefs.getLocalHtmlDir(getApplicationContext()).length() - 1);
            File flowsDir = new File(flowsDirPath);
            File htmlDir = new File(htmlDirPath);
            if (!flowsDir.exists()) {
                flowsDir.mkdir();
            }
            if (!htmlDir.exists()) {
                htmlDir.mkdir();
            }
            for (String key : pathToFileMap.keySet()) {
                // Each map value is written as text to the file named by its key, so the key must
                // be a full local path.
                Util.writeFile(IOUtils.toInputStream(pathToFileMap.get(key)), key);
            }
            // The update's pages stand for this app version: the bundled ones are copied again
            // only for a newer one.
            try {
                mPrefs.setLastUpdatedHtmlFilesVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                //nothing to do
            }
        }

        // A failed update is not recorded, so the next start loads it again.
        if (!Prefs.getInstance().isUpdatePending() || updateLoaded) {
            // Recording the current version and check time marks the feed as handled, which the
            // needToCheckConfigFeed test in onResume is expected to read.
            mPrefs.setPreviousVersion(mPrefs.getVersion());
            mPrefs.setLastTimeFeedChecked(new Date());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        Config.collectLifecycleData();
        // A new receiver is created here, so a recheck starts its own count of three loads.
        if (mPrefs.needToCheckConfigFeed()) {
            mPrefs.checkDownloadConfigFeed(this, new ConfigFeedResultReceiver(this));
        }

        // This finishes every screen that resumes while the close flag set by closeApp is on.
        if (Prefs.createInstance(getApplicationContext()).getShouldCloseApp()) {
            LL.debug("Closing all screens.");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so a paused screen receives no bus events.
        BusProvider.getBus().unregister(this);
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA surface for the window.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void closeApp() {
        // other screens finish themselves in onResume once this flag is set
        mPrefs.setShouldCloseApp(true);
        finish();
    }
}
