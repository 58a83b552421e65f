/*
 * The text mixer, built in code: FlashTextStyler restyles the typed text with look-alike
 * characters, emoji and optional hidden characters; a hidden message is then woven in with
 * HiddenTextCodec. The screen shows the result, a preview marking where the message sits and how
 * much of it is embedded, and copies the result to the clipboard.
 */
package com.brasarix.flashtextstickers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StringMixActivity extends Activity {

    /**
     * The two inputs are only read when generate runs. Their change callbacks do nothing.
     */
    private EditText inputEt;
    private EditText hiddenEt;
    private TextView resultTv;
    private TextView previewTv;
    /**
     * These defaults match the slider starting values passed below (2 and 100), because slider
     * does not report its starting value.
     */
    private int emojiCount = 2;
    private boolean hideChars = false;
    /**
     * Holds the radio index from 0 to 5. The first option is pre-selected without a callback, so 0
     * matches it.
     */
    private int variantStyle = 0;
    private int strength = 100;
    /**
     * Stays empty until a generate succeeds. copy uses it to decide whether to generate first.
     */
    private String result = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = MainActivity.page(this);
        page.addView(MainActivity.label(this, "原文"));
        inputEt = MainActivity.input(this, "", s -> { });
        page.addView(inputEt);
        // The slider runs from 0 to 8, and the value is stored as is.
        MainActivity.slider(page, "颜文字数量", 8, emojiCount, v -> emojiCount = v);
        page.addView(MainActivity.check(this, "插入隐形字符", b -> hideChars = b));
        page.addView(MainActivity.label(this, "字符变体"));
        page.addView(MainActivity.radios(this, new String[]{"原样", "全角", "圈字", "粗体", "混搭", "隐形"},
                i -> variantStyle = i));
        page.addView(MainActivity.label(this, "隐藏文字（可选）"));
        hiddenEt = MainActivity.input(this, "", s -> { });
        page.addView(hiddenEt);
        MainActivity.slider(page, "隐藏强度", 100, strength, v -> strength = v);
        page.addView(MainActivity.button(this, "生成", v -> generate()));
        resultTv = MainActivity.label(this, "");
        resultTv.setTextIsSelectable(true);
        page.addView(resultTv);
        previewTv = MainActivity.label(this, "");
        page.addView(previewTv);
        page.addView(MainActivity.button(this, "一键复制", v -> copy()));
    }

    private void generate() {
        String text = inputEt.getText().toString();
        if (text.trim().isEmpty()) {
            MainActivity.toast(this, "请输入文字");
            return;
        }
        // Styling happens first, so the hidden message is woven into the already styled text.
        String styled = FlashTextStyler.stylize(text, emojiCount, hideChars, variantStyle);
        String hidden = hiddenEt.getText().toString();
        // A blank hidden message leaves the styled text as the result and clears the preview.
        if (hidden.trim().isEmpty()) {
            result = styled;
            previewTv.setText("");
        } else {
            // All four codec calls get the same styled text, hidden message and strength, so the
            // preview and counts describe exactly the copied result.
            result = HiddenTextCodec.buildCombinedText(styled, hidden, strength);
            previewTv.setText(HiddenTextCodec.buildPreview(styled, hidden, strength)
                    + "\n已嵌入 " + HiddenTextCodec.embeddedSymbolCount(styled, hidden, strength)
                    + " 个隐形符，分布在 " + HiddenTextCodec.embedSlotCount(styled, hidden, strength) + " 处");
        }
        resultTv.setText(result);
    }

    private void copy() {
        // Generates only when nothing has been generated yet. If the input is blank, generate
        // toasts and result stays empty, so the second check stops the copy. Otherwise the last
        // generated result is copied, even if the input has since changed.
        if (result.isEmpty()) generate();
        if (result.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", result));
        MainActivity.toast(this, "已复制");
    }
}
