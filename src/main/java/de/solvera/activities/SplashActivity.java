package de.solvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.mobile.Analytics;

import de.solvera.BaseActivity;
import de.solvera.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the splash layout until the config has loaded and the activity is in the foreground, then
 * starts WelcomeActivity and finishes, so that Back on Welcome leaves the app.
 */
public class SplashActivity extends BaseActivity {

    public static final int LAYOUT = R.layout.splash;
    /**
     * Both flags are static, so they outlive this instance and keep their values when the activity
     * is recreated in the same process.
     */
    private static boolean configLoaded = false;
    private static boolean paused = false;

    @Override
    protected void onConfigLoaded() {
        super.onConfigLoaded();
        configLoaded = true;
        HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("wait.splash", 0);
        Analytics.trackTimedActionStart("Splashscreen", contextData);
        // Home is launched by whichever comes second: the config arriving while resumed, or
        // onResume after the config is already loaded.
        if (!paused) launchHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //hide title bar, before BaseActivity.onCreate sets up the content
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //hide status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LAYOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (configLoaded && !paused) launchHome();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause() so a config callback arriving from now on does not start the
        // next screen.
        paused = true;
        super.onPause();
    }

    private void launchHome() {
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        finish();
        // Ends the timed action started in onConfigLoaded and overwrites "wait.splash" with the
        // total duration.
        Analytics.trackTimedActionEnd("Splashscreen", new Analytics.TimedActionBlock<Boolean>() {
            @Override
            public Boolean call(long inAppDuration, long totalDuration, Map<String, Object> contextData) {
                contextData.put("wait.splash", totalDuration);
                return true;
            }
        });
    }
}
