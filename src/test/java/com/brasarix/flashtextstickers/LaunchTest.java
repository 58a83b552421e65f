/*
 * Follows the launcher path: the package's launch intent must resolve to LicenseActivity, and that
 * screen must show its activation button. Its decor view is then measured, laid out and drawn at
 * 1080×2160 into target/first-screen.png.
 */
package com.brasarix.flashtextstickers;

import static com.brasarix.flashtextstickers.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as a user would: its launcher, with the stubs/ server up, and keeps a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /**
     * Ends the server process after the test. startStub also stops any running one before starting
     * another.
     */
    @After
    public void stop() throws Exception {
        stopStub();
    }

    @Test
    public void launcherOpensTheLicenceGate() throws Exception {
        // The server offers versionCode 1 with a one-byte APK and refuses every licence request.
        startStub(1, new byte[]{1});
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LicenseActivity.class.getName(), launcher.getComponent().getClassName());
        Activity a = launch(LicenseActivity.class, launcher);
        assertNotNull(find(root(a), android.widget.Button.class, "立即激活并绑定本机"));

        View decor = root(a);
        // Measuring with EXACTLY specs and laying out at 0,0–1080,2160 gives the decor the
        // bitmap's size before it is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 2160);
        Bitmap shot = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory. FileOutputStream throws
        // FileNotFoundException if target/ does not exist.
        try (FileOutputStream os = new FileOutputStream(new File("target", "first-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
