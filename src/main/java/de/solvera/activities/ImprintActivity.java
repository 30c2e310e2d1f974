/*
 * Shows the imprint page in a WebViewFragment, with a button that switches to the hotline page.
 * Which page is showing is tracked only by the ending of mCurrentUrl. On the hotline page the
 * button closes the screen, while Back goes back to the imprint page and shows the button again.
 */
package de.solvera.activities;

import android.os.Bundle;
import android.view.View;

import de.solvera.BaseActivity;
import de.solvera.R;
import de.solvera.fragments.WebViewFragment;
import de.solvera.util.Prefs;
import de.solvera.util.TrackingUtil;
import de.solvera.widget.FontButton;

public class ImprintActivity extends BaseActivity {

    /**
     * The tag under which the fragment is added, so that onButtonClick can find it again.
     */
    private static final String WEBVIEW_FRAGMENT = "IMPRINT_AND_PRIVACY_WEBVIEW";

    private WebViewFragment mWebViewFragment;

    private FontButton mFontButton;

    /**
     * Only the endings "imprint.html" and "hotline.html" are acted on; a URL with any other ending
     * makes both the button and the special Back handling do nothing.
     */
    private String mCurrentUrl = null;

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackScreen(this, "Impressum");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        mCurrentUrl = Prefs.getInstance().getImprintUrl(getApplicationContext());
        // On recreation, onCreate runs again and replaces the restored fragment with a new one at
        // the imprint URL, while mCurrentUrl is reset to match.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, WebViewFragment.newInstance(mCurrentUrl, null, null), WEBVIEW_FRAGMENT).commit();
    }


    public void onButtonClick(View view) {
        if (view.getId() == R.id.btn_web_view) {
            // The fragment and the button are looked up on each click and kept in fields for
            // onBackPressed, which relies on them.
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAGMENT);
            mFontButton = (FontButton) view;
            if (mWebViewFragment.isVisible()) {
                if (mCurrentUrl.endsWith("imprint.html")) {
                    TrackingUtil.trackHotline("Hotline_Kontakt");
                    // The button is hidden on the hotline page; onBackPressed shows it again with
                    // the hotline label.
                    mFontButton.setVisibility(View.GONE);
                    mCurrentUrl = Prefs.getInstance().getHotlineUrl(getApplicationContext());
                    mWebViewFragment.loadUrl(mCurrentUrl, getString(R.string.hotline_default_headline), getString(R.string.hotline_default_subtitle));
                } else if (mCurrentUrl.endsWith("hotline.html")) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // mWebViewFragment is set only by a button click, so before any click Back behaves
        // normally. On the hotline page, Back reloads the imprint page with its button. On the
        // imprint page, Back leaves the screen.
        if (mWebViewFragment != null && mWebViewFragment.isVisible()) {
            if (mCurrentUrl.endsWith("hotline.html")) {
                TrackingUtil.trackHotline("Hotline_Kontakt");
                if (mFontButton != null) {
                    mFontButton.setText(R.string.hotline_and_contact);
                    mFontButton.setVisibility(View.VISIBLE);
                }
                mCurrentUrl = Prefs.getInstance().getImprintUrl(getApplicationContext());
                mWebViewFragment.loadUrl(mCurrentUrl, getString(R.string.hotline_default_headline), getString(R.string.hotline_default_subtitle));
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
