/*
 * Covers the licence gate and the update check against the server from TestSupport.startStub,
 * which refuses every key and offers one given version and APK. Licence cases check that a blank
 * key is refused locally, that a server refusal keeps the gate open, and that HomeActivity sends
 * an unlicensed user back. Update cases launch MainActivity with the auto_update extra and check
 * the install intent, the no-update message, and the error when no server runs.
 */
package com.brasarix.flashtextstickers;

import static com.brasarix.flashtextstickers.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndUpdateTest {

    /**
     * Stops any server a test started, so its process does not carry into the next test.
     */
    @After
    public void stop() throws Exception {
        stopStub();
    }

    @Test
    public void emptyKeyIsRefusedBeforeAnyRequest() throws Exception {
        LicenseActivity a = launch(LicenseActivity.class, null);
        // Clicking activate with the key field empty shows the prompt and leaves the button
        // enabled.
        click(a, "立即激活并绑定本机");
        assertNotNull(find(root(a), TextView.class, "请先输入卡密。"));
        assertTrue(find(root(a), Button.class, "立即激活并绑定本机").isEnabled());

        // The one-element array lets the callback lambda hand its result back to the test thread.
        // No server is started here, so networkError being false shows the blank key was refused
        // without a request.
        LicenseManager.Result[] r = new LicenseManager.Result[1];
        LicenseManager.activate(a, "  ", "1.0", res -> r[0] = res);
        waitFor(() -> r[0] != null);
        assertFalse(r[0].ok);
        assertFalse(r[0].networkError);
        assertEquals("请输入卡密。", r[0].message);
    }

    @Test
    public void typedKeyIsRefusedByTheServerAndTheGateStays() throws Exception {
        startStub(1, new byte[]{1});
        LicenseActivity a = launch(LicenseActivity.class, null);
        // A well-formed key is still answered 403 with INVALID_CARD by the server. The shown text
        // is the server's own message.
        all(root(a), EditText.class, new ArrayList<>()).get(0).setText("FLST-AAAAA-BBBBB-CCCCC-DDDDD");
        click(a, "立即激活并绑定本机");
        waitFor(() -> find(root(a), TextView.class, "卡密无效或已停用，请联系客服。") != null);
        // The gate holds: not activated, the screen is not finishing, and nothing else was
        // started.
        assertFalse(LicenseManager.isActivated(a));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void homeWithoutLicenceGoesBackToTheGate() {
        // Without an activation, HomeActivity starts LicenseActivity and finishes itself during
        // launch.
        HomeActivity h = launch(HomeActivity.class, null);
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(h.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        byte[] apk = "apk-bytes".getBytes();
        // Version 2 is offered, which the test expects to be newer than the installed code.
        startStub(2, apk);
        MainActivity a = launch(MainActivity.class,
                new Intent().putExtra("auto_update", true));
        Intent[] install = new Intent[1];
        // peekNextStartedActivity leaves the intent queued, and the assignment inside the lambda
        // keeps the last one seen for the asserts.
        waitFor(() -> (install[0] = shadowOf(a).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent must grant URI read permission. Reading its content URI must return exactly
        // the bytes the server sent, so the downloaded APK was stored unchanged.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install[0].getData();
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void sameVersionReportsNoUpdate() throws Exception {
        // The server offers the app's own versionCode, so no update may start.
        startStub(AppUpdater.currentVersionCode(RuntimeEnvironment.getApplication()), new byte[]{1});
        MainActivity a = launch(MainActivity.class,
                new Intent().putExtra("auto_update", true));
        waitFor(() -> find(root(a), TextView.class, "已是最新版本") != null);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        // No server is started, so the request to API_BASE fails and the status line shows the
        // error prefix.
        MainActivity a = launch(MainActivity.class,
                new Intent().putExtra("auto_update", true));
        waitFor(() -> all(root(a), TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> t.getText().toString().startsWith("无法获取更新信息：")));
    }
}
