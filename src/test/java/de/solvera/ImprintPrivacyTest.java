/*
 * Opens Welcome before each test and reaches Imprint or Privacy through its buttons. The imprint
 * test follows the web view's loaded HTML as the hotline button swaps pages and Back swaps them
 * back, then asks the WebViewClient how it handles phone, mail and web links. The privacy test
 * decodes the Base64 page, then toggles the checkbox and checks both Prefs and the Config privacy
 * status, including the case where a preference turns tracking off. loadedPage waits until a page
 * containing given text has been loaded, since pages can load after the activity is open.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import de.solvera.activities.ImprintActivity;
import de.solvera.activities.PrivacyActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImprintPrivacyTest {

    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        welcome = TestSupport.open(TestSupport.startApp());
    }

    @Test
    public void imprintButtonShowsHotlineBackReturnsAndLinksOpenApps() throws Exception {
        welcome.findViewById(R.id.btn_imprint).performClick();
        ImprintActivity imprint = TestSupport.open(shadowOf(welcome).getNextStartedActivity());
        WebView webView = (WebView) imprint.findViewById(R.id.web_view);

        String page = loadedPage(webView, "Musterstraße");
        assertTrue(page.contains("<h1>Impressum</h1>"));
        assertFalse(page.contains("@title@"));

        View button = imprint.findViewById(R.id.btn_web_view);
        button.performClick();
        page = loadedPage(webView, "Rufen Sie uns an");
        assertTrue(page.contains("<h1>Hotline & Kontakt</h1>"));
        assertTrue(page.contains("<h2>Wir sind für Sie da.</h2>"));
        // The hotline button hides itself while the hotline page is shown.
        assertEquals(View.GONE, button.getVisibility());

        // The first Back returns to the imprint page and keeps the activity open; only the second
        // Back finishes it.
        imprint.onBackPressed();
        loadedPage(webView, "Musterstraße");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(imprint.isFinishing());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the client handles the link itself by starting an activity, which
        // is read back below.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4930987654"));
        Intent dial = shadowOf(imprint).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4930987654", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hotline@example.com"));
        // The started intent carries the SENDTO intent in EXTRA_INTENT, so the mail intent has to
        // be unwrapped before it is checked.
        Intent mail = shadowOf(imprint).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Anfrage an die Hotline", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Web links return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));

        imprint.onBackPressed();
        assertTrue(imprint.isFinishing());
    }

    @Test
    public void privacyShowsConfigTextAndCheckboxSwitchesTracking() throws Exception {
        welcome.findViewById(R.id.btn_privacy).performClick();
        PrivacyActivity privacy = TestSupport.open(shadowOf(welcome).getNextStartedActivity());

        // This page goes through loadData with Base64 content rather than loadDataWithBaseURL, so
        // it is decoded before it is searched.
        ShadowWebView.LoadData data = shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadData();
        String page = new String(Base64.decode(data.data, Base64.DEFAULT), "UTF-8");
        assertTrue(page.contains("<h1>Datenschutz</h1>\n<p>Wir erheben anonyme Nutzungsdaten"));

        CheckBox checkBox = (CheckBox) privacy.findViewById(R.id.trackingCheckBox);
        assertTrue(checkBox.isChecked());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        checkBox.performClick();
        assertFalse(Prefs.getInstance().isTrackingActive());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        checkBox.performClick();
        assertTrue(Prefs.getInstance().isTrackingActive());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        // the config disables tracking: the choice is stored, Adobe stays opted out
        privacy.getSharedPreferences("de.solvera_preferences", 0).edit().putBoolean("trackingEnabled", false).commit();
        checkBox.performClick();
        checkBox.performClick();
        assertTrue(Prefs.getInstance().isTrackingActive());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
    }

    /**
     * Returns null until the last loadDataWithBaseURL contains the text, which keeps idleUntil
     * idling. It also covers the case where nothing has been loaded yet.
     */
    private static String loadedPage(final WebView webView, final String text) throws Exception {
        return TestSupport.idleUntil(new Callable<String>() {
            public String call() {
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
                return data != null && data.data.contains(text) ? data.data : null;
            }
        });
    }
}
