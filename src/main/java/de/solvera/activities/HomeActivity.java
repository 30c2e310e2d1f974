/*
 * Device selection screen. It lists device families and fades out a scroll-hint overlay on the
 * first scroll. When a Device arrives on the bus, it stores the device id, unpacks the image
 * archives whose folders are still missing, and only then opens FlowActivity for that device. The
 * device images are checked and unpacked on each start.
 */
package de.solvera.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adobe.mobile.Config;
import com.squareup.otto.Subscribe;

import de.solvera.BaseActivity;
import de.solvera.R;
import de.solvera.adapter.DeviceFamiliesArrayAdapter;
import de.solvera.model.DataService;
import de.solvera.model.Device;
import de.solvera.util.Prefs;
import de.solvera.util.TrackingUtil;
import de.solvera.util.Util;

import java.io.File;

public class HomeActivity extends BaseActivity {

    @Subscribe
    public void setDevice(final Device device) {
        Prefs.getInstance().saveCurrentDeviceId(device.getId());

        // common
        if (!new File(Prefs.getCommonImagesFolder(this)).exists()) {
            // The common images are unpacked without waiting: the flow can start before this
            // finishes, and a failure only shows a toast.
            Util.unzipCommonImages(this, new Util.UnzipListener() {
                @Override
                public void onUnzipError(Exception e) {
                    Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onUnzipComplete() {

                }
            });
        }

        // per device
        if (!new File(Prefs.getImagesForDeviceFolder(this, device.getImage())).exists()) {
            int deviceId = Prefs.getInstance().getCurrentDeviceId();
            final Device currentDevice = DataService.getInstance(this).getDevice(deviceId);
            Util.unzipImagesForDevice(this, currentDevice, new Util.UnzipListener() {
                @Override
                public void onUnzipError(Exception e) {
                    // On an unzip error only a toast is shown and no flow is started.
                    Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onUnzipComplete() {
                    startDiagnose(device);
                }
            });
        } else {
            startDiagnose(device);
        }
    }

    private void startDiagnose(Device device) {
        Intent intent = new Intent(HomeActivity.this, FlowActivity.class);
        // Only the id travels in the intent, and FlowActivity looks the device up again through
        // DataService.
        intent.putExtra(FlowActivity.DEVICE_EXTRA, device.getId());
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        Config.setContext(this);
        final ListView listview = (ListView) findViewById(R.id.device_families_lv);
        final Animation fadeAway = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        final RelativeLayout scrollHintOverlay = (RelativeLayout) findViewById(R.id.scroll_hint_overlay);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The GONE check makes the fade run only on the first scroll-state change; later
                // scrolls do nothing.
                if (scrollHintOverlay.getVisibility() != View.GONE) {
                    scrollHintOverlay.startAnimation(fadeAway);
                    scrollHintOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { /*nop*/ }
        });
        DeviceFamiliesArrayAdapter deviceFamiliesArrayAdapter = new DeviceFamiliesArrayAdapter(this);
        deviceFamiliesArrayAdapter.notifyDataSetChanged();
        listview.setAdapter(deviceFamiliesArrayAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs on every start, so an archive that has not been unpacked yet is tried
        // again on each visit to this screen.
        if (!new File(Prefs.getDeviceImagesFolder(HomeActivity.this)).exists()) {
            Util.unzipDeviceImages(this, new Util.UnzipListener() {
                @Override
                public void onUnzipError(Exception e) {
                    Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onUnzipComplete() {

                }
            });
        }
        TrackingUtil.trackScreen(this, "Geraete_Auswahl");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flow name that FlowActivity sets, since showing this screen means no flow is
        // running.
        Prefs.getInstance().setFlowName(null);
    }

}
