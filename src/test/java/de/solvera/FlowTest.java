/*
 * Drives FlowActivity end to end under Robolectric, from Welcome through the device list into a
 * device's flow, then clicks each screen's buttons by their label and checks which fragment,
 * dialog or activity comes next. openFlow sets the shared controller and flow fields, and flow
 * must be read again after controller.recreate(). The main looper is paused, so click idles it
 * after every tap, and timed behaviour such as the wait dialog's countdown is moved on with
 * idleFor rather than real time. Some tests first write screens.json or flows/tv.flow into the
 * app's files dir, and the flow that opens then follows what was written there.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import de.solvera.activities.FlowActivity;
import de.solvera.activities.HomeActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.fragments.ManualFragment;
import de.solvera.fragments.ScreenFragment;
import de.solvera.flow.State;
import de.solvera.fragments.WebViewFragment;
import de.solvera.model.DataService;
import de.solvera.widget.ArrowButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {

    /**
     * Kept so recreate() can rebuild the activity the way a configuration change does.
     */
    private ActivityController<FlowActivity> controller;
    /**
     * The controller's current instance, replaced whenever the activity is recreated.
     */
    private FlowActivity flow;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Device names starting with "Router" are looked up among the pages of the pager in the first
     * list row, and any other name is taken to be the single device in the second row. The intent
     * that the tap makes HomeActivity start is used to build FlowActivity, so the flow gets the
     * same extras the home screen put on it.
     */
    private void openFlow(String deviceName) throws Exception {
        HomeActivity home = HomeTest.openHome();
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        View device = deviceName.startsWith("Router")
                ? HomeTest.pagerPage((ViewPager) list.getChildAt(0).findViewById(R.id.device_pager), deviceName)
                : list.getChildAt(1);
        // setup() takes the activity through create, start and resume, so its first fragment is
        // already in place when the test reads it.
        controller = Robolectric.buildActivity(FlowActivity.class, HomeTest.tapAndWaitForFlow(home, device)).setup();
        flow = controller.get();
    }

    /**
     * Walks the Router Basis flow through a screen, a two-page manual, the wait dialog, an alert,
     * a question, the hotline and Back, the success screen and finally Welcome.
     */
    @Test
    public void flowIsWalkedByItsButtonsThroughEveryScreenTypeToWelcome() throws Exception {
        openFlow("Router Basis");

        // screen
        ScreenFragment start = (ScreenFragment) current();
        assertEquals("Los geht's", text(start.getView(), R.id.headline));
        assertTrue(text(start.getView(), R.id.subline).contains("eingeschaltet"));
        // click idles the looper, so the fragment transaction has committed before current() is
        // read.
        click(start.getView(), "Weiter");

        // manual: the choice shows on the last page only
        ManualFragment manual = (ManualFragment) current();
        View view = manual.getView();
        assertEquals("Schritt 1: Ziehen Sie das Kabel ab.", text(view, R.id.manual_download_subline_tv));
        // With two pages, the button bar stays hidden on page one and appears only after Next
        // reaches the last page.
        assertEquals(View.GONE, view.findViewById(R.id.button_bar).getVisibility());
        view.findViewById(R.id.manual_download_device_pager_next_btn).performClick();
        assertEquals("Schritt 2: Stecken Sie es wieder fest ein.", text(view, R.id.manual_download_subline_tv));
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_bar).getVisibility());
        // Lets one second of delayed work from the page change run before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Launch.screenshot(flow.getWindow().getDecorView(), "manual");
        click(view, "Kabel steckt");

        // wait: buttons enabled once wait_interval (3 s) has run down
        DialogFragment wait = (DialogFragment) flow.getSupportFragmentManager().findFragmentByTag("wait_restart");
        View waitView = wait.getView();
        View waitButton = button(waitView, "Weiter");
        assertFalse(waitButton.isEnabled());
        // Halfway through the 3 s interval: 1.5 s remain, the text shows 2 seconds, and the button
        // is still disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(waitButton.isEnabled());
        assertEquals("Bitte noch 2 Sekunden warten", text(waitView, R.id.wait_subline));
        Launch.screenshot(wait.getDialog().getWindow().getDecorView(), "wait");
        // A total of 3.5 s has now passed, which is beyond the interval, so the button is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitButton.isEnabled());
        assertEquals(60, ((ProgressBar) waitView.findViewById(R.id.progress_timer)).getProgress());
        assertEquals("Das Gerät ist bereit.", text(waitView, R.id.wait_subline));
        waitButton.performClick();

        // dialog: its one button goes on
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Die Lampe am Gerät sollte jetzt grün leuchten.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the transition that the dialog's button posted.
        shadowOf(Looper.getMainLooper()).idle();

        // hotline, without the action button; Back returns to the question
        assertEquals("Funktioniert alles?", text(current().getView(), R.id.headline));
        click(current().getView(), "Nein");
        WebViewFragment hotline = (WebViewFragment) current();
        assertEquals(View.GONE, hotline.getView().findViewById(R.id.ll_btn_webview).getVisibility());
        // Back from the hotline has to land on the question again, which is what makes the "Ja"
        // click below possible.
        flow.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(current().getView(), "Ja");
        assertEquals("Geschafft!", text(current().getView(), R.id.headline));
        // getVisitedNodes maps a state id to its visit count, and the state with id 6 must show
        // exactly one visit.
        assertEquals(1, flow.getVisitedNodes().get(6));
        click(current().getView(), "Fertig");

        Intent end = shadowOf(flow).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), end.getComponent().getClassName());
        // CLEAR_TOP makes Welcome replace the activities above it instead of stacking a new one on
        // top.
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Walks to the wait state a second time and checks that it does not count down again.
     */
    @Test
    public void waitStateRevisitedEnablesItsButtonsAtOnce() throws Exception {
        openFlow("Router Plus");
        click(current().getView(), "Weiter");
        ManualFragment manual = (ManualFragment) current();
        manual.getView().findViewById(R.id.manual_download_device_pager_next_btn).performClick();
        click(manual.getView(), "Kabel steckt");
        DialogFragment wait = (DialogFragment) flow.getSupportFragmentManager().findFragmentByTag("wait_restart");
        // Four seconds is beyond the 3 s interval, so the first visit's buttons are enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        button(wait.getView(), "Weiter").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back from the question to the manual, and on to the wait state again
        flow.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        manual = (ManualFragment) current();
        manual.getView().findViewById(R.id.manual_download_device_pager_next_btn).performClick();
        click(manual.getView(), "Kabel steckt");
        DialogFragment again = (DialogFragment) flow.getSupportFragmentManager().findFragmentByTag("wait_restart");
        // No time has passed since the dialog reopened, so an enabled button shows that the
        // countdown was skipped on the revisit.
        assertTrue(button(again.getView(), "Weiter").isEnabled());
        // After both the manual and the wait state were entered twice, the state with id 3 is
        // still counted only once.
        assertEquals(1, flow.getVisitedNodes().get(3));

        // Up leaves the flow for the device selection
        flow.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Recreates the activity while the wait dialog is open, as a rotation would.
     */
    @Test
    public void recreatedFlowKeepsItsScreensVisitsAndWaitTimer() throws Exception {
        openFlow("Router Basis");
        click(current().getView(), "Weiter");
        View manual = current().getView();
        manual.findViewById(R.id.manual_download_device_pager_next_btn).performClick();
        click(manual, "Kabel steckt");

        // turned while the wait dialog is open
        controller.recreate();
        flow = controller.get();
        // The manual comes back in R.id.content underneath the dialog, and its visit count is
        // kept.
        assertTrue(current() instanceof ManualFragment);
        assertEquals(1, flow.getVisitedNodes().get(2));
        // The fragment manager restores the dialog under the same tag. Once 4 s have passed, its
        // button is enabled, which shows that the restored dialog still counts down.
        DialogFragment wait = (DialogFragment) flow.getSupportFragmentManager().findFragmentByTag("wait_restart");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(button(wait.getView(), "Weiter").isEnabled());
    }

    /**
     * Adds a screen with a single manual page and a flow that shows only that screen, then draws
     * an ArrowButton that was created in code.
     */
    @Test
    public void singlePageManualShowsItsChoicesAndAnArrowButtonDrawsWithoutArrow() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String screens = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("screens.json"), "UTF-8");
        // replaceFirst puts the new screen object directly after the first '[' so it becomes the
        // first entry of the array. Its trailing comma needs the existing array to have at least
        // one entry.
        FileUtils.writeStringToFile(new File(files, "screens.json"), screens.replaceFirst("\\[",
                "[{\"name\": \"manual_one\", \"type\": \"manual\", \"images\": [{\"name\": \"front.png\", \"subline\": \"Nur ein Schritt\"}]},"), "UTF-8");
        // Flow lines read "@id screen" followed by pairs of "label" --> target id. Here state 1
        // shows manual_one and its button leads to the end state 2.
        FileUtils.writeStringToFile(new File(files, "flows/tv.flow"), "@1 manual_one \"Weiter\" --> 2\n@2 end\n", "UTF-8");

        openFlow("TV Receiver");
        View view = current().getView();
        assertEquals("Nur ein Schritt", text(view, R.id.manual_download_subline_tv));
        // The only page is also the last one, so the button bar is shown at once.
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_bar).getVisibility());

        // Has no assertion: the test fails only if measuring, laying out or drawing a button built
        // without XML attributes throws.
        ArrowButton plain = new ArrowButton(flow);
        plain.setText("Weiter");
        plain.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        plain.layout(0, 0, 200, 60);
        plain.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stateDeepInATreeFlowIsFoundInOneWalk() throws Exception {
        // the target hangs off the start; the other choice leads down 40 levels
        StringBuilder tree = new StringBuilder("@1 start \"Ja\" --> 99 \"Nein\" --> 2\n@99 success\n@41 success\n");
        // For each level from 2 to 40, this writes a question whose "Zurück" leads to the empty
        // question 100 + level and whose "Weiter" leads to level + 1. For example, level 2 gives
        // "@2 question "Zurück" --> 102 "Weiter" --> 3" and "@102 question". Level 40's "Weiter"
        // reaches the success state 41.
        for (int level = 2; level <= 40; level++) {
            tree.append("@").append(level).append(" question \"Zurück\" --> ").append(100 + level).append(" \"Weiter\" --> ").append(level + 1)
                    .append("\n@").append(100 + level).append(" question\n");
        }
        FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "flows/tv.flow"), tree.toString(), "UTF-8");
        openFlow("TV Receiver");

        // Runs the lookup on its own thread so that a search that never ends fails after 5 s
        // instead of hanging the test. The thread is a daemon so a stuck search does not keep the
        // JVM alive. Device 3 is the TV Receiver, which the next test's toast text also shows.
        FutureTask<State> search = new FutureTask<State>(new Callable<State>() {
            public State call() {
                return DataService.getInstance(null).getState(3, 99);
            }
        });
        Thread walk = new Thread(search);
        walk.setDaemon(true);
        walk.start();
        assertEquals(99, search.get(5, TimeUnit.SECONDS).getId());
        // The flow is also usable in the UI: from the start, "Ja" goes straight to success state
        // 99.
        click(current().getView(), "Ja");
        assertEquals("Geschafft!", text(current().getView(), R.id.headline));
    }

    /**
     * The TV flow written here has only a start state, and its one choice points to state 9, which
     * is never defined. Opening it must show a toast and finish the activity.
     */
    @Test
    public void deviceWithoutStartStateShowsToastAndCloses() throws Exception {
        File flows = new File(RuntimeEnvironment.getApplication().getFilesDir(), "flows");
        // FileWriter does not create parent directories, unlike FileUtils.writeStringToFile in the
        // tests above.
        flows.mkdirs();
        FileWriter writer = new FileWriter(new File(flows, "tv.flow"));
        writer.write("@1 start \"Weiter\" --> 9\n");
        writer.close();

        openFlow("TV Receiver");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No start state for the device (3) TV Receiver"));
        assertTrue(flow.isFinishing());
    }

    /**
     * Only the fragment in R.id.content is returned; dialog fragments have to be found by their
     * tag.
     */
    private Fragment current() {
        return flow.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks only at the direct children of R.id.button_bar and compares their text exactly. It
     * throws an AssertionError naming the label if no child matches.
     */
    private static View button(View view, String text) {
        ViewGroup bar = (ViewGroup) view.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(text)) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Idles the main looper after the tap so that fragment transactions and dialogs posted by the
     * click are done before the caller checks anything.
     */
    private static void click(View view, String text) {
        button(view, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
