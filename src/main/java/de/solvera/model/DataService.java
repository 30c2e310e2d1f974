/*
 * Keeps one shared holder for the app's device list, screen list and local HTML pages, loaded from
 * files in app storage when first asked for. Unless an update is pending, each loader first copies
 * bundled assets into app storage. It then starts a task on the local file and reports through a
 * listener. Devices and screens are cached after a non-null result, and later calls answer from
 * the cache with a null path map. The lookup methods only read the cached lists, so they find
 * nothing until a loader has stored one.
 */
package de.solvera.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.flow.State;
import de.solvera.tasks.DevicesTask;
import de.solvera.tasks.HtmlFileTask;
import de.solvera.tasks.ScreensTask;
import de.solvera.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class DataService {
    /**
     * Double-checked locking holder: it is volatile so a thread that reads a non-null reference
     * sees a fully built instance.
     */
    private static volatile DataService instance = null;

    public interface HtmlFileListener {
        void onHtmlFilesLoaded(HashMap<String, String> _pathToFileMap);
    }

    /**
     * For both the screens and devices listeners, the path map is null when the list comes from
     * the cache or the task gave a null result; the list itself can then be null.
     */
    public interface ScreensListener {
        void onScreensLoaded(List<Screen> _screens, HashMap<String, String> _pathToFileMap);
    }

    public interface DevicesListener {
        void onDevicesLoaded(List<Device> _devices, HashMap<String, String> _pathToFileMap);
    }

    private final Context context;
    private final Prefs prefs;

    private List<Device> devices;
    private List<Screen> screens;
    /**
     * Once true, later getHtmlFiles calls do nothing at all, not even calling the listener.
     */
    private Boolean htmlFilesLoaded = false;

    private DataService(Context _context) {
        this.context = _context;
        prefs = Prefs.getInstance();
    }

    /**
     * Only the first call's context is used, and only its application context is kept, so the
     * singleton holds no Activity.
     */
    public static DataService getInstance(Context _context) {
        DataService result = instance;
        if (result == null) {
            synchronized (DataService.class) {
                result = instance;
                if (result == null) {
                    instance = result = new DataService(_context.getApplicationContext());
                }
            }
        }
        return result;
    }

    /**
     * The next getInstance builds a new instance with empty caches; callers still holding the old
     * reference keep using its data.
     */
    public static void clearInstance() {
        DataService.instance = null;
    }

    public void getDevices(final DevicesListener _listener) {
        if (devices == null) {
            // While an update is pending no assets are copied, so the task reads whatever local
            // file already exists.
            if (!prefs.isUpdatePending()) {
                File devices = new File(prefs.getDevicesUrl(context));
                // The null-context path names the asset and the context path names the local file;
                // the copy runs only when no local file exists, so an existing one is kept.
                if (!devices.exists()) {
                    try {
                        FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getDevicesUrl(null)), new File(prefs.getDevicesUrl(context)));
                    } catch (IOException e) {
                        Log.e("DataServices", "devices.json could not be copied.", e);
                    }
                }

                String[] filenames = new String[0];
                try {
                    // Drops the path's last character before listing, e.g. "flows/" becomes
                    // "flows"; if listing fails the array stays empty and no flow is copied.
                    filenames = context.getAssets().list(prefs.getFlowsDir(null).substring(0, prefs.getFlowsDir(null).length() - 1));
                } catch (IOException e) {
                    Log.e("DataServices", "Cannot access flows.", e);
                }

                File flowDir = new File(prefs.getLocalFlowsDir(context).substring(0, prefs.getLocalFlowsDir(context).length() - 1));
                if (!flowDir.exists()) {
                    // mkdir creates only the last directory level and its result is not checked.
                    flowDir.mkdir();
                }

                // Each listed flow asset is copied only when its target file is missing.
                for (String file : filenames) {
                    File flowFile = new File(prefs.getFlowsDir(context) + file);
                    if (!flowFile.exists()) {
                        try {
                            FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getFlowsDir(null) + file), new File(prefs.getFlowsDir(context) + file));
                        } catch (IOException e) {
                            Log.e("DataServices", "flows/* could not be copied.", e);
                        }
                    }
                }
            }

            // A null task result leaves the cache unchanged but still notifies the listener, with
            // whatever list was cached before.
            new DevicesTask(context, prefs.getDevicesUrl(context), new ResultReceiver<BasicDO>() {
                @Override
                public void onResult(BasicDO _result) {
                    DevicesTask.DeviceListDO result = (DevicesTask.DeviceListDO) _result;
                    if (result != null) {
                        DataService.this.devices = result.getDevices();
                        _listener.onDevicesLoaded(DataService.this.devices, result.getPathToFileMap());
                    } else {
                        _listener.onDevicesLoaded(DataService.this.devices, null);
                    }
                }
            }).executeParallel();
        } else {
            _listener.onDevicesLoaded(devices, null);
        }
    }


    /**
     * Linear search of the cached list; returns null when nothing is loaded yet or no id matches.
     */
    public Device getDevice(int _id) {
        if (devices != null) {
            for (Device device : devices) {
                if (device.getId() == _id) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Walks the device's state tree depth first, with a stack, until a state with stateId is
     * found. Returns null when the walk runs out.
     */
    public State getState(int deviceId, int stateId) {
        ArrayDeque<State> stack = new ArrayDeque<State>();

        // Passing null works only because the singleton already exists; getDevice must also find
        // the id, or this line throws.
        State state = getInstance(null).getDevice(deviceId).getState();
        while (state != null && state.getId() != stateId) {
            // All children are pushed and the last pushed is popped at once, so the walk goes
            // depth first; e.g. choices A then B push A, B and visit B next.
            if (!state.getChoices().isEmpty()) {
                for (State choice : state.getChoices().values()) {
                    stack.push(choice);
                }
                state = stack.pop();
            } else if (!stack.isEmpty()) {
                state = stack.pop();
            } else {
                state = null;
            }
        }
        return state;
    }

    /**
     * LinkedHashSet drops repeats and keeps first-seen order, e.g. families X, Y, X give [X, Y];
     * returns null when devices are not loaded or the list is empty.
     */
    public ArrayList<String> getDeviceFamilyNames() {
        ArrayList<String> result = null;
        if (devices != null) {
            LinkedHashSet<String> deviceFamilies = new LinkedHashSet<String>();
            for (Device device : devices) {
                deviceFamilies.add(device.getFamily());
            }
            if (!deviceFamilies.isEmpty()) {
                result = new ArrayList<String>(deviceFamilies);
            }
        }
        return result;
    }

    public ArrayList<Device> getDevicesForFamily(String _deviceFamilyName) {
        ArrayList<Device> result;
        if (devices == null) {
            result = null;
        } else {
            result = new ArrayList<Device>();
            for (Device device : devices) {
                // Matching ignores case, so the names "Phone" and "phone" select the same devices.
                if (device.getFamily().equalsIgnoreCase(_deviceFamilyName)) {
                    result.add(device);
                }
            }
            if (!result.isEmpty()) {
                // Sorted by ascending id through Device.compareTo; an empty match becomes null
                // instead of an empty list.
                Collections.sort(result);
            } else {
                result = null;
            }
        }
        return result;
    }


    /**
     * Builds one entry per distinct family name from getDeviceFamilyNames, each filled by
     * getDevicesForFamily; an empty result is turned into null.
     */
    public HashMap<String, ArrayList<Device>> getDeviceFamilies() {
        HashMap<String, ArrayList<Device>> result;
        if (devices == null) {
            result = null;
        } else {
            result = new HashMap<String, ArrayList<Device>>();
            ArrayList<String> deviceFamilyNames = getDeviceFamilyNames();
            if (deviceFamilyNames != null) {
                for (String deviceFamily : deviceFamilyNames) {
                    result.put(deviceFamily, getDevicesForFamily(deviceFamily));
                }
            }
            if (result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }


    /**
     * Same flow as getDevices for the screens file, without copying flows.
     */
    public void getScreens(final ScreensListener _listener) {
        if (screens == null) {
            if (!prefs.isUpdatePending()) {
                File screens = new File(prefs.getScreensUrl(context));
                if (!screens.exists()) {
                    try {
                        FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getScreensUrl(null)), new File(prefs.getScreensUrl(context)));
                    } catch (IOException e) {
                        Log.e("DataServices", "screens.json could not be copied.", e);
                    }
                }
            }

            new ScreensTask(context, prefs.getScreensUrl(context), new ResultReceiver<BasicDO>() {
                @Override
                public void onResult(BasicDO result) {
                    ScreensTask.ScreenListDO screenListDO = (ScreensTask.ScreenListDO) result;
                    if (screenListDO != null) {
                        // Caching the list here lets later calls and getScreen skip the task.
                        screens = screenListDO.getScreens();
                        _listener.onScreensLoaded(screens, screenListDO.getPathToFileMap());
                    } else {
                        _listener.onScreensLoaded(screens, null);
                    }
                }
            }).executeParallel();
        } else {
            _listener.onScreensLoaded(screens, null);
        }
    }


    /**
     * The screens list must already be loaded by getScreens, since it is iterated without a null
     * check.
     */
    public Screen getScreen(String _screenName) {
        for (Screen screen : screens) {
            if (screen.getName().equals(_screenName)) {
                return screen;
            }
        }
        return null;
    }


    public void getHtmlFiles(final HtmlFileListener _listener) {

        if (!htmlFilesLoaded) {
            if (!prefs.isUpdatePending()) {

                // Drops the path's last character to get the HTML directory, then creates it if it
                // is missing.
                File hotline = new File(prefs.getLocalHtmlDir(context).substring(0, prefs.getLocalHtmlDir(context).length() - 1));
                if (!hotline.exists()) {
                    hotline.mkdir();
                }


                //check if new app version contains new HTML files
                int currentAppVersionCode = 0;
                boolean updateHtmlFiles = false;
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    currentAppVersionCode = pInfo.versionCode;
                    int lastUpdatedVersionCode = prefs.getLastUpdatedHtmlFilesVersionCode();
                    // Bundled pages are copied again when the installed version code is higher
                    // than the stored one, e.g. 12 over 11; if package lookup fails, nothing is
                    // copied.
                    updateHtmlFiles = currentAppVersionCode > lastUpdatedVersionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    //nothing to do
                }

                if (updateHtmlFiles) { //if yes, copy HTML files (and overwrite old ones)
                    boolean updateHtmlFilesSucceeded = true;
                    try {
                        FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getImprintUrl(null)), new File(prefs.getImprintUrl(context)));
                    } catch (IOException e) {
                        updateHtmlFilesSucceeded = false;
                        Log.e("imprint", "imprint.html could not be copied.", e);
                    }
                    try {
                        FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getHotlineUrl(null)), new File(prefs.getHotlineUrl(context)));
                    } catch (IOException e) {
                        updateHtmlFilesSucceeded = false;
                        Log.e("hotline", "hotline.html could not be copied.", e);
                    }
                    try {
                        FileUtils.copyInputStreamToFile(context.getAssets().open(prefs.getPrivacyUrl(null)), new File(prefs.getPrivacyUrl(context)));
                    } catch (IOException e) {
                        updateHtmlFilesSucceeded = false;
                        Log.e("privacy", "privacy.html could not be copied.", e);
                    }

                    //only set preference to new app version code if html files updates didn't throw exceptions
                    if (updateHtmlFilesSucceeded && currentAppVersionCode > 0) {
                        prefs.setLastUpdatedHtmlFilesVersionCode(currentAppVersionCode);
                    }

                }
            }

            // All three callbacks add to this one map, and the listener receives the same object.
            final HashMap<String, String> pathToFileMap = new HashMap<String, String>();

            new HtmlFileTask(context, prefs.getImprintUrl(context), new ResultReceiver<BasicDO>() {
                @Override
                public void onResult(BasicDO result) {
                    HtmlFileTask.HtmlFileDO htmlFileDO = (HtmlFileTask.HtmlFileDO) result;
                    if (htmlFileDO != null) {
                        // A page is added only while an update is pending and its content is
                        // non-empty, keyed by the local path it belongs to.
                        if (Prefs.getInstance().isUpdatePending() && htmlFileDO.getHtmlFile() != null && !htmlFileDO.getHtmlFile().isEmpty()) {
                            pathToFileMap.put(Prefs.getInstance().getLocalImprintUrl(context), htmlFileDO.getHtmlFile());
                        }
                    }
                }
            }).executeParallel();

            new HtmlFileTask(context, prefs.getHotlineUrl(context), new ResultReceiver<BasicDO>() {
                @Override
                public void onResult(BasicDO result) {
                    HtmlFileTask.HtmlFileDO htmlFileDO = (HtmlFileTask.HtmlFileDO) result;
                    if (htmlFileDO != null) {
                        if (Prefs.getInstance().isUpdatePending() && htmlFileDO.getHtmlFile() != null && !htmlFileDO.getHtmlFile().isEmpty()) {
                            pathToFileMap.put(Prefs.getInstance().getLocalHotlineUrl(context), htmlFileDO.getHtmlFile());
                        }
                    }
                }
            }).executeParallel();

            new HtmlFileTask(context, prefs.getPrivacyUrl(context), new ResultReceiver<BasicDO>() {
                @Override
                public void onResult(BasicDO result) {
                    HtmlFileTask.HtmlFileDO htmlFileDO = (HtmlFileTask.HtmlFileDO) result;
                    if (htmlFileDO != null) {
                        if (Prefs.getInstance().isUpdatePending() && htmlFileDO.getHtmlFile() != null && !htmlFileDO.getHtmlFile().isEmpty()) {
                            pathToFileMap.put(Prefs.getInstance().getLocalPrivacyUrl(context), htmlFileDO.getHtmlFile());
                        }
                    }
                }
            }).executeParallel();

            // The flag is set when the tasks are started, so this instance notifies the listener
            // only on the first call.
            htmlFilesLoaded = true;
            _listener.onHtmlFilesLoaded(pathToFileMap);
        }
    }

}
