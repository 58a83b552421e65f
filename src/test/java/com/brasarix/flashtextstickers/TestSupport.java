/*
 * Shared helpers for the Robolectric tests. They launch screens and poll the main looper until a
 * condition holds, find views by type and exact text, and feed a generated photo or a URI through
 * a screen's picker. They also list export outputs, decode GIF files into full-canvas frames, and
 * run stubs/LicenseUpdateServer.java as a separate JVM process. The server process is one static
 * field handled by synchronized start and stop methods; startStub stops any running process first,
 * and tests that start it call stopStub in @After.
 */
package com.brasarix.flashtextstickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: views by text, photo picking, waiting, GIF frames, the stub server. */
final class TestSupport {

    private TestSupport() { }

    /** Starts the screen with animation frames paused, so that idling the looper ends despite the previews' per-frame redraws. */
    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // The paused state is global in Robolectric, so it is set again on every launch.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Each round runs 50 ms of looper time, then sleeps 50 ms of real time so background threads
     * can progress. 1200 rounds cap the wait at about a minute of sleeping.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // One last idle runs callbacks posted during the final round before the condition is
        // checked a last time. If it is still false, an AssertionError is thrown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The first view of the given type whose text is exactly the given text. */
    static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Pre-order depth-first search: a view is tested before its children. A miss returns null,
        // so click on absent text throws NullPointerException.
        if (type.isInstance(v) && text.equals(((TextView) v).getText().toString())) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects matches in the same pre-order as find. Indexes such as get(1) therefore follow
     * layout order, and the passed list is returned.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void click(Activity a, String text) {
        // Matches any TextView subclass, including Button and RadioButton, by exact text.
        find(root(a), TextView.class, text).performClick();
    }

    /** Writes a solid blue 160×120 PNG photo and hands it to the screen as the picked image. */
    static void pickPhoto(Activity a) throws Exception {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The photo is opaque 0xFF2040A0. The color checks in the tests depend on its low red and
        // green.
        b.eraseColor(0xFF2040A0);
        File f = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        pick(a, "选择照片", Uri.fromFile(f));
    }

    static void pick(Activity a, String button, Uri uri) {
        // Clicks the picker button, takes the intent the screen started, and returns RESULT_OK
        // with the URI as data to that request.
        click(a, button);
        Intent request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static File[] outputs(Activity a) {
        File[] files = MainActivity.outputsDir(a).listFiles();
        // listFiles returns null when the directory does not exist, so this gives an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    // ===== GIF frames, decoded as the file's own structure says =====

    static final class Gif {
        int width, height;
        final List<int[]> frames = new ArrayList<>();
    }

    /**
     * Checks the GIF89a signature, then reads the logical screen width and height as little-endian
     * pairs at bytes 6 to 9. Data begins at byte 13, after the 13-byte header.
     */
    static Gif decodeGif(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        if (!new String(b, 0, 6, StandardCharsets.US_ASCII).equals("GIF89a")) throw new AssertionError("not a GIF");
        Gif gif = new Gif();
        gif.width = u16(b, 6);
        gif.height = u16(b, 8);
        int p = 13;
        int[] palette = null;
        // Bit 0x80 of byte 10 flags a global color table of 2 << (flags & 7) entries, 3 bytes
        // each. For example, flags & 7 of 7 gives 256 entries and 768 bytes.
        if ((b[10] & 0x80) != 0) {
            palette = palette(b, p, 2 << (b[10] & 7));
            p += 3 * (2 << (b[10] & 7));
        }
        // One canvas is kept across images. Each image paints its rectangle over it, and a copy is
        // stored, so every frame is a full composited picture.
        int[] canvas = new int[gif.width * gif.height];
        while (true) {
            int block = b[p++] & 0xFF;
            if (block == 0x3B) return gif;
            // Extensions, such as graphic control, are skipped. The code steps past the label
            // byte, then over length-prefixed sub-blocks up to the zero-length terminator.
            if (block == 0x21) {
                p++;
                for (int size; (size = b[p++] & 0xFF) != 0; ) p += size;
                continue;
            }
            if (block != 0x2C) throw new AssertionError("bad block " + block);
            // The image descriptor holds left, top, width, height and a packed flags byte, 9 bytes
            // in all.
            int x0 = u16(b, p), y0 = u16(b, p + 2), w = u16(b, p + 4), h = u16(b, p + 6);
            int flags = b[p + 8] & 0xFF;
            p += 9;
            int[] colors = palette;
            // A local color table applies to this image only; later images fall back to the global
            // one.
            if ((flags & 0x80) != 0) {
                colors = palette(b, p, 2 << (flags & 7));
                p += 3 * (2 << (flags & 7));
            }
            // The LZW minimum code size is followed by data sub-blocks, which are joined before
            // decoding.
            int minCode = b[p++];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int size; (size = b[p++] & 0xFF) != 0; p += size) data.write(b, p, size);
            byte[] idx = lzw(data.toByteArray(), minCode, w * h);
            // Index i goes to column x0 + i % w and row y0 + i / w. With w = 160, i = 161 lands at
            // column 1, row 1 of the rectangle.
            for (int i = 0; i < w * h; i++) canvas[(y0 + i / w) * gif.width + x0 + i % w] = colors[idx[i] & 0xFF];
            gif.frames.add(canvas.clone());
        }
    }

    private static int u16(byte[] b, int p) {
        // Little-endian: bytes 0xA0 0x00 give 160.
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private static int[] palette(byte[] b, int p, int n) {
        // The table always has 256 slots, so an index past a smaller table reads 0 instead of
        // throwing. Filled entries are forced opaque.
        int[] c = new int[256];
        for (int i = 0; i < n; i++) {
            c[i] = 0xFF000000 | (b[p + 3 * i] & 0xFF) << 16 | (b[p + 3 * i + 1] & 0xFF) << 8 | (b[p + 3 * i + 2] & 0xFF);
        }
        return c;
    }

    private static byte[] lzw(byte[] data, int minCode, int count) {
        // With minCode 8, clear is 256, end is 257, the first free code is 258, and codes start 9
        // bits wide. Codes are read least-significant bit first from the accumulator.
        int clear = 1 << minCode, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        byte[] out = new byte[count];
        int codeSize = minCode + 1, next = end + 1, old = -1, first = 0, n = 0;
        int bits = 0, acc = 0, pos = 0;
        while (n < count) {
            while (bits < codeSize) {
                // When the data runs out, the bytes decoded so far are returned, and the rest of
                // out stays 0.
                if (pos >= data.length) return out;
                acc |= (data[pos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = acc & ((1 << codeSize) - 1);
            acc >>>= codeSize;
            bits -= codeSize;
            // Clear resets the code width and table size. The next code is then taken as a
            // literal.
            if (code == clear) {
                codeSize = minCode + 1;
                next = end + 1;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[n++] = (byte) code;
                old = first = code;
                continue;
            }
            int in = code, top = 0;
            // A code not yet in the table stands for the previous string plus its own first byte.
            // The first byte is pushed, and decoding continues from old.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            // The prefix chain is walked, pushing suffixes in reverse, until a root code below
            // clear remains; that root is the string's first byte.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = code & 0xFF;
            stack[top++] = (byte) first;
            // The new entry is old's string plus this first byte. The width grows when next
            // reaches 1 << codeSize, up to 12 bits, and entries stop once the table holds 4096.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            while (top > 0 && n < count) out[n++] = stack[--top];
            // Keeps the code as received, not the substituted old, for the next entry.
            old = in;
        }
        return out;
    }

    // ===== The stubs/ licence and update server, on the port the api_base setting names =====

    private static Process stub;

    /** (Re)starts stubs/LicenseUpdateServer.java offering the given versionCode and APK bytes. */
    static synchronized void startStub(int versionCode, byte[] apk) throws Exception {
        stopStub();
        File apkFile = File.createTempFile("stub", ".apk");
        Files.write(apkFile.toPath(), apk);
        // The server binds the port named in LicenseManager.API_BASE, so the app's requests reach
        // it.
        int port = URI.create(LicenseManager.API_BASE).getPort();
        // Runs the server file in a new JVM from this JDK, with the path resolved against the
        // working directory. stderr is merged so startup errors are readable.
        stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenseUpdateServer.java", String.valueOf(port), String.valueOf(versionCode),
                versionCode + ".0", "新版说明", apkFile.getPath()).redirectErrorStream(true).start();
        // Blocks until the first output line, which the server prints after start() with its base
        // URL. A failed start ends the stream or prints an error, and that line goes into the
        // message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        if (line == null || !line.startsWith("http://")) throw new AssertionError("stub did not start: " + line);
    }

    static synchronized void stopStub() throws InterruptedException {
        if (stub != null) {
            // Waits for the process to end after destroy, before a new server binds the same port.
            stub.destroy();
            stub.waitFor();
            stub = null;
        }
    }
}
