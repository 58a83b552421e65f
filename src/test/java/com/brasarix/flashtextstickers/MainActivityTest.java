/*
 * Exercises MainActivity's exports and video preview under Robolectric with native graphics. Each
 * test launches the screen, usually picks the 160×120 blue photo, and reads results back through
 * the status line, the outputs directory, toasts and started intents. GIF frames are decoded to
 * look for the yellow sticker, and the PNG is checked for text hidden by HiddenTextCodec. MP4
 * export runs with and without a registered AVC encoder, and the video overlay is drawn at chosen
 * playback positions to check its time range.
 */
package com.brasarix.flashtextstickers;

import static com.brasarix.flashtextstickers.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity start() {
        return launch(MainActivity.class, null);
    }

    /** Clicks the export button and waits until the status line reports the outcome. */
    private static String export(MainActivity a, String button) throws Exception {
        click(a, button);
        TextView[] status = new TextView[1];
        // Each TextView visited is stored in status[0]. Because anyMatch stops at the first
        // success or failure line, status[0] holds that line once waitFor returns.
        waitFor(() -> all(root(a), TextView.class, new ArrayList<>()).stream().anyMatch(t -> {
            String s = t.getText().toString();
            status[0] = t;
            return s.startsWith("已导出：") || s.startsWith("导出失败：");
        }));
        return status[0].getText().toString();
    }

    /**
     * Yellow here means high red and green with low blue. The blue photo 0xFF2040A0, with red 0x20
     * and blue 0xA0, never passes, and neither does a transparent pixel.
     */
    private static boolean isYellow(int c) {
        return (c >> 16 & 0xFF) > 180 && (c >> 8 & 0xFF) > 160 && (c & 0xFF) < 110;
    }

    @Test
    public void photoExportsAnimatedGifThatIsSavedAndShared() throws Exception {
        MainActivity a = start();
        pickPhoto(a);
        assertTrue(export(a, "导出 GIF").startsWith("已导出：flash_"));
        File[] out = outputs(a);
        assertEquals(1, out.length);
        Gif gif = decodeGif(out[0]);
        // The GIF keeps the photo's 160 px width and has more than one frame.
        assertEquals(160, gif.width);
        assertTrue(gif.frames.size() > 1);
        boolean sticker = false;
        // Any yellow pixel in any frame counts as the sticker being shown.
        for (int[] frame : gif.frames) for (int c : frame) sticker |= isYellow(c);
        assertTrue("the yellow sticker shows", sticker);

        // Saving reports by toast. Sharing starts a chooser whose wrapped ACTION_SEND carries
        // image/gif and the LocalFileProvider URI of the same exported file.
        click(a, "保存到相册");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        click(a, "分享");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(LocalFileProvider.getUriForFile(a, out[0]), uri);
    }

    @Test
    public void pngExportCarriesHiddenTextInFileMode() throws Exception {
        MainActivity a = start();
        pickPhoto(a);
        // Selects the in-file hiding mode. The second EditText holds the text to hide.
        find(root(a), RadioButton.class, "文件内隐藏").performClick();
        all(root(a), EditText.class, new ArrayList<>()).get(1).setText("暗号123");
        assertTrue(export(a, "导出 PNG").startsWith("已导出："));
        File png = outputs(a)[0];
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // The PNG keeps the photo's 160×120 size, and HiddenTextCodec.extract reads the hidden
        // text back from the file.
        assertEquals(160, b.getWidth());
        assertEquals(120, b.getHeight());
        assertEquals("暗号123", HiddenTextCodec.extract(png));
    }

    @Test
    public void mp4ExportWritesAVideoWithTheDeviceEncoder() throws Exception {
        // Registers an AVC encoder whose codec function copies each input buffer to its output,
        // with input and output buffer sizes of 1 << 20 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        MainActivity a = start();
        pickPhoto(a);
        assertTrue(export(a, "导出 MP4").startsWith("已导出："));
        File mp4 = outputs(a)[0];
        assertTrue(mp4.getName().endsWith(".mp4"));
        assertTrue(mp4.length() > 0);
    }

    @Test
    public void mp4WithoutAnEncoderFailsWithItsMessageAndLeavesNoFile() throws Exception {
        MainActivity a = start();
        pickPhoto(a);
        // With no encoder registered, the export fails. A status longer than the failure prefix
        // means an error message follows it, and no partial file may remain.
        assertTrue(export(a, "导出 MP4").length() > "导出失败：".length());
        assertEquals(0, outputs(a).length);
    }

    @Test
    public void exportWithoutPhotoToastsAndWritesNothing() {
        MainActivity a = start();
        // The refusal comes straight from the click, so the toast is checked without waiting.
        click(a, "导出 GIF");
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
        assertEquals(0, outputs(a).length);
    }

    @Test
    public void videoOverlayFollowsPlaybackTimeAndRange() throws Exception {
        MainActivity a = start();
        pick(a, "选择视频", Uri.parse("file:///sdcard/clip.mp4"));
        List<EditText> inputs = all(root(a), EditText.class, new ArrayList<>());
        // The third and fourth EditTexts get 1 and 2. The seeks below at 500, 1500 and 2500 ms
        // fall before, inside and after that range, so the test treats these values as seconds.
        inputs.get(2).setText("1");
        inputs.get(3).setText("2");
        VideoView video = all(root(a), VideoView.class, new ArrayList<>()).get(0);
        // Picking a video starts playback, and the toggle button pauses it.
        assertTrue(video.isPlaying());
        click(a, "播放 / 暂停");
        assertFalse(video.isPlaying());
        OverlayView overlay = all(root(a), OverlayView.class, new ArrayList<>()).get(0);

        video.seekTo(500);
        assertEquals(0, stickerPixels(overlay));
        // Within the range, after the toggle resumes playback, the overlay must draw sticker
        // pixels.
        video.seekTo(1500);
        click(a, "播放 / 暂停");
        assertTrue(stickerPixels(overlay) > 0);
        video.seekTo(2500);
        assertEquals(0, stickerPixels(overlay));
    }

    /**
     * Lays the overlay out at 320×240 and draws it into a fresh, fully transparent bitmap. Only
     * pixels the overlay paints can count as yellow.
     */
    private static int stickerPixels(OverlayView overlay) {
        overlay.layout(0, 0, 320, 240);
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) if (isYellow(b.getPixel(x, y))) n++;
        return n;
    }
}
