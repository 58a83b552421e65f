/*
 * Drives the image-hide screen under Robolectric with native graphics. The first test picks the
 * blue photo, types text, exports a GIF and decodes it with TestSupport to check its frames. The
 * second test checks both refusals: no photo, and blank text.
 */
package com.brasarix.flashtextstickers;

import static com.brasarix.flashtextstickers.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHideActivityTest {

    /**
     * Counts pixels whose red, green and blue bytes are each above 200 in the ARGB int. The picked
     * photo 0xFF2040A0 fails on red and green, so only light drawn content counts.
     */
    private static int whitePixels(int[] frame) {
        int n = 0;
        for (int c : frame) if ((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) > 200 && (c & 0xFF) > 200) n++;
        return n;
    }

    @Test
    public void photoAndTextExportAGifThatOpensOnThePhotoThenShowsTheText() throws Exception {
        ImageHideActivity a = launch(ImageHideActivity.class, null);
        pickPhoto(a);
        all(root(a), EditText.class, new ArrayList<>()).get(0).setText("HELLO");
        click(a, "导出动态 GIF");
        waitFor(() -> all(root(a), TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> t.getText().toString().startsWith("已导出：hide_")));
        File[] out = outputs(a);
        assertEquals(1, out.length);
        Gif gif = decodeGif(out[0]);
        assertTrue(gif.frames.size() > 2);
        // The opening frame has no light pixels, so the export starts on the photo alone.
        assertEquals(0, whitePixels(gif.frames.get(0)));
        // Takes the largest light-pixel count over all frames. More than 20 shows the text appears
        // in some frame after the first.
        int most = 0;
        for (int[] frame : gif.frames) most = Math.max(most, whitePixels(frame));
        assertTrue("the white text shows later", most > 20);
    }

    @Test
    public void missingPhotoOrTextToastsAndExportsNothing() throws Exception {
        ImageHideActivity a = launch(ImageHideActivity.class, null);
        all(root(a), EditText.class, new ArrayList<>()).get(0).setText("HELLO");
        click(a, "导出动态 GIF");
        // The first check has text but no photo.
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
        // A single space is entered after the first check, so whitespace-only text must count as
        // missing even with a photo picked.
        all(root(a), EditText.class, new ArrayList<>()).get(0).setText(" ");
        pickPhoto(a);
        click(a, "导出动态 GIF");
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        // Neither refusal leaves a file in the outputs directory.
        assertEquals(0, outputs(a).length);
    }
}
