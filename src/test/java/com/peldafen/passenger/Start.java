/*
 * Resolves this app's launcher activity through the package manager and builds it with
 * Robolectric's full lifecycle set-up. It then hands Hosts.until a check that Hosts.texts of the
 * window's decor view is non-empty. After a pause it prints those texts and draws the decor view
 * into a PNG at target/screen.png.
 */
package com.peldafen.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the stand-in server, then the app from its launcher under Robolectric (its host
 * here); prints the texts on screen and writes target/screen.png. Run with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Hosts {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server on " + Hosts.server().url());
        // Restricting the intent to this package makes resolveActivity pick only this app's
        // launcher activity; if none is declared, info is null and the next line throws.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // asSubclass throws ClassCastException at once if the resolved class is not an Activity.
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Passing the launcher intent lets the activity's getIntent return it, as on a real
        // launch.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        Hosts.until(() -> !Hosts.texts(screen).isEmpty());
        Thread.sleep(1000);
        Hosts.until(() -> true);
        System.out.println("On screen: " + Hosts.texts(screen));
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
