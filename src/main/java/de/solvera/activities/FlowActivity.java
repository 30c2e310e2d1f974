/*
 * Runs one device's diagnosis flow as a chain of states. The device is looked up by the id in the
 * intent, and its start state is shown first. Later states arrive as State events on the bus, and
 * setNextState picks the fragment or dialog for each one from its screen's type. Visits to
 * full-screen states are counted per state id, and the counts are saved as two parallel int arrays
 * to survive recreation. Up and home lead back to HomeActivity.
 */
package de.solvera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import de.solvera.BaseActivity;
import de.solvera.R;
import de.solvera.flow.State;
import de.solvera.fragments.ManualFragment;
import de.solvera.fragments.ScreenFragment;
import de.solvera.fragments.WebViewFragment;
import de.solvera.fragments.dialog.WaitDialogFragment;
import de.solvera.model.DataService;
import de.solvera.model.Device;
import de.solvera.model.Screen;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Prefs;
import de.solvera.util.TrackingUtil;

public class FlowActivity extends BaseActivity {

    /**
     * Holds the device id as an int extra; when the extra is absent, -1 is passed to
     * DataService.getDevice.
     */
    public static final String DEVICE_EXTRA = "device_extra";
    private static final String TAG = FlowActivity.class.getSimpleName();
    /**
     * The saved state stores ids and counts under separate keys, as parallel arrays with matching
     * indexes.
     */
    private static final String VISITED_IDS = "visited_ids";
    private static final String VISITED_COUNTS = "visited_counts";

    private Device mDevice;

    /**
     * State id to the number of times that state was shown as a full-screen fragment; dialogs and
     * dialog fragments are not counted.
     */
    private SparseIntArray mVisitedNodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        int deviceId = getIntent().getIntExtra(DEVICE_EXTRA, -1);
        mDevice = DataService.getInstance(this).getDevice(deviceId);
        setVisitedNodes(new SparseIntArray());
        // The flow name is set before any state is shown, and it is cleared again by backHome and
        // by HomeActivity on resume.
        Prefs.getInstance().setFlowName(mDevice.getFlow());
        State state = mDevice.getState();
        if (state != null && savedInstanceState != null) {
            // Recreated: the fragment manager has restored the screens, only the visits come back
            // from the saved state.
            int[] ids = savedInstanceState.getIntArray(VISITED_IDS);
            int[] counts = savedInstanceState.getIntArray(VISITED_COUNTS);
            for (int i = 0; i < ids.length; i++) {
                getVisitedNodes().put(ids[i], counts[i]);
            }
        } else if (state != null) {
            // The start state is shown without a back stack entry, so Back on the first screen
            // leaves the activity instead of showing an empty container.
            setNextState(state, true);
        } else {
            Toast.makeText(this, "No start state for the device " + mDevice.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] ids = new int[getVisitedNodes().size()];
        int[] counts = new int[ids.length];
        // Example: visits {3→1, 7→2} are stored as ids [3, 7] and counts [1, 2].
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getVisitedNodes().keyAt(i);
            counts[i] = getVisitedNodes().valueAt(i);
        }
        outState.putIntArray(VISITED_IDS, ids);
        outState.putIntArray(VISITED_COUNTS, counts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The cancel is tracked before super runs, and super's home handling then calls
                // the backHome override below.
                TrackingUtil.trackCancelFlow(mDevice.getFlow());
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void backHome() {
        // Unlike the base class, leaving a flow returns to the device selection screen rather than
        // to the welcome screen.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Prefs.getInstance().setFlowName(null);
    }

    @Subscribe
    public void onNextState(State nextState) {
        setNextState(nextState, false);
    }

    private void setNextState(final State nextState, boolean start) {
        final String nextScreenName = nextState.getScreenName();
        final Screen nextScreen = DataService.getInstance(this).getScreen(nextScreenName);
        Fragment nextFragment = null;
        final Integer nextStateId = nextState.getId();
        if (nextScreen != null) {
            // The screen named "success", in any letter case, is tracked as a finished flow
            // instead of as a plain screen view.
            if ("success".equalsIgnoreCase(nextScreenName)) {
                TrackingUtil.trackSuccess(nextScreen.getTracking());
            } else {
                TrackingUtil.trackScreen(this, nextScreen.getTracking());
            }
            switch (nextScreen.getType()) {
                case manual:
                    nextFragment = ManualFragment.newInstance(mDevice, nextScreen, nextState);
                    break;
                case wait:
                    nextFragment = WaitDialogFragment.newInstance(mDevice, nextScreen, nextState);
                    break;
                case dialog:
                    // The dialog offers only the state's first choice, and that choice's label is
                    // also its key in getChoices.
                    final String positiveChoice = nextState.getFirstChoice();
                    new AlertDialog.Builder(this)
                            .setTitle(nextScreen.getHeadline())
                            .setMessage(nextScreen.getSubline())
                            .setPositiveButton(positiveChoice, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The posted State returns through onNextState, so the
                                    // dialog's follow-up takes the same path as any other
                                    // transition.
                                    BusProvider.getBus().post(nextState.getChoices().get(positiveChoice));
                                }
                            }).create().show();
                    // Returning here skips both the visit count and the fragment transaction,
                    // since the alert is not a fragment.
                    return;
                case hotline:
                    nextFragment = WebViewFragment.newInstance(Prefs.getInstance().getHotlineUrl(getApplicationContext()), nextScreen.getHeadline(),
                            nextScreen.getSubline());
                    ((WebViewFragment) nextFragment).setShowActionButton(false);
                    break;
                default:
                    nextFragment = ScreenFragment.newInstance(mDevice, nextScreen, nextStateId);
            }
        }
        // A null fragment means the screen name is unknown to DataService.
        if (nextFragment != null) {
            if (nextFragment instanceof DialogFragment) {
                ((DialogFragment) nextFragment).show(getSupportFragmentManager(), nextScreenName);
            } else {
                // SparseIntArray.get returns 0 for a missing key, so a first visit stores 1 and
                // the third visit to state 5 stores 3.
                getVisitedNodes().put(nextStateId, getVisitedNodes().get(nextStateId) != 0 ? getVisitedNodes().get(nextStateId) + 1 : 1);
                if (!start) {
                    // Later screens go on the back stack, so Back returns to the previous state's
                    // screen.
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content, nextFragment).commit();

                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, nextFragment).commit();
                }
            }
            // This runs the commit at once, so the new fragment is in place before the method
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // A state with no screen and no choices is the end of the flow and returns to the
            // welcome screen; one with choices but no screen is only reported.
            if (nextState.getChoices().isEmpty()) {
                startActivity(new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                Toast.makeText(this, "No fragment or dialog found for state: " + nextState.toString(), Toast.LENGTH_LONG).show();
                Log.i(TAG, "No fragment or dialog found for state: " + nextState.toString());
            }
        }
    }

    public void onButtonClick(View view) {
        Log.d(TAG, "Button Click etc.");
    }

    public SparseIntArray getVisitedNodes() {
        return mVisitedNodes;
    }

    public void setVisitedNodes(SparseIntArray visitedNodes) {
        mVisitedNodes = visitedNodes;
    }

}
