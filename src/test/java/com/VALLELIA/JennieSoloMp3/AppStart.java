package com.VALLELIA.JennieSoloMp3;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the MAIN/LAUNCHER activity, optionally taps the entry
 * of the screen named by -Dscreen=..., and saves what is shown as target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart [-Dscreen=Gallery182788]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {

        ServiceHost host = ServiceHost.device();
        Activity shown = LauncherTest.launch();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // A screen name like Gallery182788 leads to its title string, which labels the
            // launcher entry to tap; 0 when no such string exists.
            int title = shown.getResources().getIdentifier(screen + "_activity_title", "string", shown.getPackageName());
            Intent opened = LauncherTest.tap(shown, title);
            // Builds the activity the tap's intent names, passing that intent, and runs it through
            // setup.
            shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                    .setup().get();
        }
        // Lets the services and background work (image loading) finish and reach the screen.
        host.settle(500);
        View decor = shown.getWindow().getDecorView();
        // Drawn at the decor's laid-out size; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + shown.getClass().getSimpleName() + ", saved as " + png.getAbsolutePath());
    }
}
