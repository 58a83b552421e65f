/*
 * Tests the string-mix screen through what it puts on the clipboard. start fills the visible and
 * hidden text fields and sets the first seek bar to 0. Each case then clicks generate or copy, and
 * checks the clip with HiddenTextCodec or, for styling, with TextVariantStyler.normalizeToPlain.
 */
package com.brasarix.flashtextstickers;

import static com.brasarix.flashtextstickers.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class StringMixActivityTest {

    private StringMixActivity start(String text, String hidden) {
        StringMixActivity a = launch(StringMixActivity.class, null);
        List<EditText> inputs = all(root(a), EditText.class, new ArrayList<>());
        inputs.get(0).setText(text);
        inputs.get(1).setText(hidden);
        all(root(a), SeekBar.class, new ArrayList<>()).get(0).setProgress(0);
        return a;
    }

    private static String clip(StringMixActivity a) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing was copied, which the empty-input case relies on.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void styledTextIsCopied() {
        StringMixActivity a = start("abc 123", "");
        // Fullwidth shifts each code point from 0x21 to 0x7E up by 0xFEE0, so 'a' (0x61) becomes
        // 0xFF41. The space, 0x20, stays as it is.
        find(root(a), RadioButton.class, "全角").performClick();
        click(a, "一键复制");
        assertEquals("ａｂｃ １２３", clip(a));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenTextComesBackFromTheCopy() {
        StringMixActivity a = start("今天天气不错", "秘密 ok");
        // Generating before copying puts the hidden text in the copy as zero-width characters.
        // Decoding recovers it, and stripping them leaves the visible text unchanged.
        click(a, "生成");
        click(a, "一键复制");
        String copied = clip(a);
        assertEquals("秘密 ok", HiddenTextCodec.decodeZeroWidth(copied));
        assertEquals("今天天气不错", HiddenTextCodec.stripZeroWidth(copied));

        // At the lowest strength, 70 symbols over a 68-character pack: every piece is one character.
        String longText = "abcdefghij".repeat(7);
        a = start(longText, "ab");
        // The second seek bar at 0 selects the lowest strength described above.
        all(root(a), SeekBar.class, new ArrayList<>()).get(1).setProgress(0);
        click(a, "生成");
        click(a, "一键复制");
        assertEquals("ab", HiddenTextCodec.decodeZeroWidth(clip(a)));
        assertEquals(longText, HiddenTextCodec.stripZeroWidth(clip(a)));
    }

    @Test
    public void normalizeToPlainUndoesEveryStyleSoRestylingDoesNotStack() {
        String plain = "Hello World 2026 加微信 世界";
        // Each style is applied with Random(7), so style 4's random picks repeat between calls.
        // normalizeToPlain drops only U+2009, so U+200A is removed as well before comparing.
        // Restyling already styled text with the same seed must give the same string, so styles do
        // not stack.
        for (int style = 0; style <= 4; style++) {
            String styled = FlashTextStyler.stylize(plain, 0, false, style, new Random(7));
            if (style > 0) assertNotEquals(plain, styled);
            assertEquals("style " + style, plain,
                    TextVariantStyler.normalizeToPlain(styled).replace("\u200A", ""));
            assertEquals(styled, FlashTextStyler.stylize(styled, 0, false, style, new Random(7)));
        }
        // Style 5 output goes through FlashTextStyler.stripInvisible before normalizing, and must
        // then read as the plain text again.
        assertEquals(plain, TextVariantStyler.normalizeToPlain(
                FlashTextStyler.stripInvisible(FlashTextStyler.stylize(plain, 0, false, 5, new Random(7)))).replace("\u200A", ""));
    }

    @Test
    public void emptyInputToastsAndCopiesNothing() {
        // Whitespace-only text counts as empty, so nothing reaches the clipboard even with hidden
        // text filled in.
        StringMixActivity a = start("   ", "秘密");
        click(a, "一键复制");
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        assertNull(clip(a));
    }
}
