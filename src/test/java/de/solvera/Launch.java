/*
 * start() serves stubs/feed through FeedServer while the app starts, stops it once Welcome is
 * open, and then prints the feed version and update flag from Prefs, every visible text in
 * Welcome's view tree and the screenshot path. printTexts and screenshot are static helpers;
 * FlowTest and HomeTest call screenshot to save their own images into target.
 */
package de.solvera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.solvera.stubs.FeedServer;
import de.solvera.util.Prefs;

/**
 * The README's start command: with the stand-ins running, runs the launcher screen as Android does
 * until Welcome shows, prints that screen's texts and saves a screenshot to target/welcome.png. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TestSupport.newProcess();
        // The feed is served only while the app starts and opens Welcome.
        FeedServer feed = FeedServer.start(new File("stubs/feed"));
        Activity welcome = TestSupport.open(TestSupport.startApp());
        feed.stop();
        View root = welcome.getWindow().getDecorView();
        System.out.println("Feed version: " + Prefs.getInstance().getVersion() + ", update pending: " + Prefs.getInstance().isUpdatePending());
        System.out.println("Screen: " + welcome.getClass().getSimpleName());
        printTexts(root);
        System.out.println("Screenshot: " + screenshot(root, "welcome"));
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE together with all its
     * children. Every TextView with non-empty text is printed, which includes buttons because they
     * are TextView subclasses.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out; createBitmap
     * rejects a width or height of 0. The file goes to target under the working directory, which
     * must exist, and a file of the same name is overwritten. PNG is lossless, so the quality
     * value 100 does not change the output.
     */
    static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
