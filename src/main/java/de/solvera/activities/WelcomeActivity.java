/*
 * Shows the welcome page with its action bar hidden and sends the layout's buttons to the home,
 * privacy and imprint screens. Button views call onButtonClick, which switches on the view id.
 * Every button except the logo resets a tap counter, so the version dialog opens only after seven
 * logo taps in a row with no other button in between. When the activity stops because it is
 * finishing, the shared DataService instance is cleared.
 */
package de.solvera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.solvera.BaseActivity;
import de.solvera.R;
import de.solvera.model.DataService;
import de.solvera.util.Prefs;
import de.solvera.util.TrackingUtil;

public class WelcomeActivity extends BaseActivity {

    private int mTouchesForVersionDialog = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.welcome_page);
        TextView subline = (TextView) findViewById(R.id.subline);
        // The subline string is parsed as HTML, so its markup shows as styled text.
        subline.setText(Html.fromHtml(getString(R.string.welcome_subline)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackScreen(this, "Startseite");
    }

    @Override
    protected void onStop() {
        // isFinishing tells a real exit apart from a stop caused by another activity covering this
        // one, such as after starting HomeActivity. The data is kept while the user can still come
        // back.
        if (isFinishing()) {
            DataService.clearInstance();
        }
        super.onStop();
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                mTouchesForVersionDialog = 0;
                Intent i = new Intent(WelcomeActivity.this, HomeActivity.class);
                startActivity(i);
                break;
            case R.id.btn_privacy:
                mTouchesForVersionDialog = 0;
                openPrivacyTerms();
                break;
            case R.id.btn_imprint:
                mTouchesForVersionDialog = 0;
                Intent imprintIntent = new Intent(this, ImprintActivity.class);
                startActivity(imprintIntent);
                break;
            case R.id.logo:
                mTouchesForVersionDialog++;
                // The check is == 7, so the dialog shows once per run of taps. Taps eight and
                // beyond do nothing until another button resets the counter.
                if (mTouchesForVersionDialog == 7) {
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String version = pInfo.versionName;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Versions-Info");
                    // Puts the installed package's versionName next to the feed version kept in
                    // Prefs.
                    builder.setMessage("App-Version: " + version + "\nFeed-Version: " + Prefs.getInstance().getVersion());
                    // Not cancelable, so only the OK button closes the dialog.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }
    }

    public void openPrivacyTerms() {
        final Intent privacyIntent = new Intent(this, PrivacyActivity.class);
        startActivity(privacyIntent);
    }

}
