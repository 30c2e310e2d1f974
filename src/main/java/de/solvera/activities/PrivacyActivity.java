/*
 * Shows the privacy statement and a tracking checkbox. The page comes from the asset template
 * html/privacy.html, with its %PRIVACY_CONTENT% placeholder replaced by text from Prefs, and it is
 * loaded into the WebView as base64 data. Clicking the checkbox stores the user's choice and sets
 * the Adobe privacy status at once.
 */
package de.solvera.activities;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import de.solvera.BaseActivity;
import de.solvera.R;
import de.solvera.util.Prefs;
import de.solvera.util.TrackingUtil;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackScreen(this, "Datenschutz");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_privacy);
        WebView webView = (WebView) findViewById(R.id.webView);

        try {
            InputStream is = getAssets().open("html/privacy.html");
            // The buffer is sized from available() and filled by a single read; the bytes are then
            // decoded with the platform's default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String htmlText = new String(buffer);

            htmlText = htmlText.replace("%PRIVACY_CONTENT%", Prefs.getInstance().getPrivacyContent());

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");

            // Passing the page as base64 keeps loadData from treating characters such as '%' or
            // '#' in the HTML as URL syntax.
            String base64 = Base64.encodeToString(htmlText.getBytes(), Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=utf-8", "base64");
        } catch (IOException e) {
            // A missing or unreadable asset ends the activity with an unchecked exception instead
            // of showing an empty page.
            throw new RuntimeException(e);
        }

        final CheckBox trackingCheckBox = (CheckBox) findViewById(R.id.trackingCheckBox);
        // Shows only the user's choice. The change applies to Adobe at once; as at App start and
        // in onConfigLoaded, opt-in also requires the tracking-enabled flag.
        trackingCheckBox.setChecked(Prefs.getInstance().isTrackingActive());
        trackingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = trackingCheckBox.isChecked();
                // The stored choice is what App and BaseActivity.onConfigLoaded read when they set
                // the privacy status again on later starts and feed checks.
                Prefs.getInstance().setTrackingIsActive(isChecked);
                Config.setPrivacyStatus(isChecked && Prefs.getInstance().isTrackingEnabled() ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
            }
        });
    }

}
