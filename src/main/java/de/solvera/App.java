package de.solvera;

import android.app.Application;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import de.solvera.util.Prefs;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // When our application starts we will check the current tracking
        // preferences and apply them to Adobe Config
        Prefs prefs = Prefs.createInstance(getApplicationContext());
        // Tracking is opted in only when both preferences are true; if either is false, Adobe
        // collection starts in opt-out.
        boolean isTrackingActive = prefs.isTrackingActive() && prefs.isTrackingEnabled();
        MobilePrivacyStatus trackingMode = isTrackingActive ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
        Config.setContext(getApplicationContext());
        Config.setPrivacyStatus(trackingMode);
    }
}
