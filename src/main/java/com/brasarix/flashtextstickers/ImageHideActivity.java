/*
 * Photo that turns into text, built in code: a picked photo and the typed text show live in a
 * HiddenImagePreviewView, and ImageHideRenderer exports an animated GIF that opens on the plain
 * photo before the text appears. Saving and sharing use MainActivity's shared helpers.
 */
package com.brasarix.flashtextstickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class ImageHideActivity extends Activity {

    /**
     * Lets onActivityResult recognise the answer from the photo picker.
     */
    private static final int REQ_PHOTO = 1;
    /**
     * The first entry is the starting value of color. Each entry also becomes one swatch button.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFFFE600, 0xFFFF3B30, 0xFF00E5FF, 0xFF182033};

    private HiddenImagePreviewView preview;
    private TextView statusTv;
    private Bitmap photo;
    /**
     * These defaults equal the sliders' starting values below (12 → 0.12, 15 → 1.5, 100 → 1).
     * slider does not report its starting value, so the fields must already hold it.
     */
    private String text = "";
    private int color = COLORS[0];
    private float sizeFactor = 0.12f;
    private float speed = 1.5f;
    private float alphaMax = 1f;
    /**
     * Null until the first successful export. The save and share buttons read it at click time.
     */
    private File lastExport;
    /**
     * Stops a second export from starting until the first one's done callback has run on the main
     * thread.
     */
    private boolean exporting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = MainActivity.page(this);
        page.addView(MainActivity.button(this, "选择照片", v -> {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(it, REQ_PHOTO);
        }));
        preview = new HiddenImagePreviewView(this);
        // The width is match_parent (-1) and the height is 240 dp converted to pixels.
        page.addView(preview, new LinearLayout.LayoutParams(-1, (int) MainActivity.dp(this, 240)));
        page.addView(MainActivity.label(this, "文字"));
        // Every edit re-renders the live preview with the full current text.
        page.addView(MainActivity.input(this, "", s -> { text = s; refresh(); }));
        LinearLayout colorRow = MainActivity.row(this);
        for (int c : COLORS) {
            // Each button captures its own loop value c, so a tap selects that swatch's colour.
            Button b = MainActivity.button(this, "", v -> { color = c; refresh(); });
            b.setBackground(MainActivity.swatch(c));
            colorRow.addView(b, MainActivity.weight());
        }
        page.addView(colorRow);
        // The slider runs from 0 to 42, with values under 5 clamped. For example, v = 3 gives 0.05
        // and v = 42 gives 0.42.
        MainActivity.slider(page, "大小 %", 42, 12, v -> { sizeFactor = Math.max(5, v) / 100f; refresh(); });
        // The value is divided by ten with a floor of 0.3. For example, v = 15 gives 1.5 and v = 0
        // gives 0.3.
        MainActivity.slider(page, "闪烁速度 ×0.1", 60, 15, v -> { speed = Math.max(3, v) / 10f; refresh(); });
        // The opacity never drops below 0.1, even at v = 0.
        MainActivity.slider(page, "透明度 %", 100, 100, v -> { alphaMax = Math.max(10, v) / 100f; refresh(); });
        page.addView(MainActivity.button(this, "导出动态 GIF", v -> export()));
        statusTv = MainActivity.label(this, "请选择照片并输入文字");
        page.addView(statusTv);
        LinearLayout saveRow = MainActivity.row(this);
        saveRow.addView(MainActivity.button(this, "保存到相册", v -> MainActivity.saveToAlbum(this, lastExport)),
                MainActivity.weight());
        saveRow.addView(MainActivity.button(this, "分享", v -> MainActivity.share(this, lastExport)),
                MainActivity.weight());
        page.addView(saveRow);
        // Draws the preview once at start, while photo is still null.
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result without a URI.
        if (requestCode != REQ_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The bitmap is bounded by PHOTO_MAX_DIM. If the read fails, the previous photo and
            // preview are kept.
            photo = StickerRenderer.loadBitmap(this, data.getData(), StickerRenderer.PHOTO_MAX_DIM);
        } catch (IOException e) {
            MainActivity.toast(this, "照片读取失败：" + e.getMessage());
            return;
        }
        refresh();
    }

    private void refresh() {
        preview.setPreview(photo, text, color, sizeFactor, speed);
    }

    private void export() {
        if (photo == null) {
            MainActivity.toast(this, "请先选择照片");
            return;
        }
        if (text.trim().isEmpty()) {
            MainActivity.toast(this, "请输入文字");
            return;
        }
        // The guard sits after validation, so rejected input never sets the flag.
        if (exporting) return;
        exporting = true;
        // The name is "hide_" plus the current epoch milliseconds, so each export gets a new file
        // in the shared outputs folder.
        File out = new File(MainActivity.outputsDir(this), "hide_" + System.currentTimeMillis() + ".gif");
        StickerRenderer.Progress progress = MainActivity.progress(this, statusTv);
        // The current settings are taken into locals here. The worker uses the values from click
        // time, even if the user keeps editing or picks another photo while it runs.
        Bitmap src = photo;
        String t = text;
        int c = color;
        float a = alphaMax, sp = speed, sz = sizeFactor;
        MainActivity.runExport(this, statusTv, out,
                () -> ImageHideRenderer.exportAnimatedGif(src, t, c, a, sp, sz, out, progress), saved -> {
                    // Runs on the main thread after success or failure, so the flag always clears.
                    // lastExport only changes when a file was actually written.
                    exporting = false;
                    if (saved != null) lastExport = saved;
                });
    }
}
