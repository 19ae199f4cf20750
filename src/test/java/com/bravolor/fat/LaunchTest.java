/*
 * Runs the app's launch under Robolectric against the test server, finds which screen shows after
 * the splash, prints its name and saves a picture of it as target/launch.png. When the privacy
 * dialog shows, its window is drawn; otherwise the activity the splash started is built and drawn.
 * The test passes only when the name begins with StartUpActivity, which the dialog branch always
 * gives.
 */
package com.bravolor.fat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravolor.TestServer;
import com.bravolor.fat.activity.LaunchAndLoginTest;
import com.bravolor.fat.activity.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): the replacement server, then the app from FatDetectorApp and
 * StartUpActivity through its splash; prints which screen shows and saves it as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launchReachesItsFirstScreen() throws Exception {
        TestServer.start();
        Activity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // The splash is driven to its end before the dialog and the started intent are read.
        LaunchAndLoginTest.finishSplash(splash);

        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent next = shadowOf(splash).getNextStartedActivity();
        View shown;
        String name;
        if (dialog != null && dialog.isShowing()) {
            name = "StartUpActivity with the privacy dialog";
            shown = dialog.getWindow().getDecorView();
        } else {
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            name = screen.getClass().getSimpleName();
            shown = screen.getWindow().getDecorView();
        }
        System.out.println("Screen shown: " + name);
        File png = new File("target/launch.png");
        // Bitmap.createBitmap rejects a zero width or height, so a view with no size still gets a
        // 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, shown.getWidth()), Math.max(1, shown.getHeight()), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printing and saving come before the assertion, so the picture exists even when the test
        // fails.
        System.out.println("Saved: " + png.getAbsolutePath());
        assertTrue(name, name.startsWith("StartUpActivity"));
    }
}
