/*
 * Builds a looping GIF from one photo. The photo is scaled to at most 960 px on its longer side
 * and shown unchanged for the first 1.2 s. After that a black scrim fades in to 90% opacity and
 * StickerRenderer draws flashing text on top. isLeadNormal, overlayProgress and scrimAlpha share
 * this timeline. exportAnimatedGif redraws each frame on one reused ARGB canvas, maps it to a
 * palette built once from the photo and the text color, feeds the indexed frames to GifEncoder,
 * and then writes the encoded bytes to the output file.
 */
package com.brasarix.flashtextstickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 「隐藏功能」专用渲染器：全篇固定展示同一张（缩放后的）照片，
 * 开头 {@link #LEAD_MS} 内为正常照片，之后渐显黑色半透明蒙版 ≤ 约 90% 并叠加闪字。
 */
public class ImageHideRenderer {
    /**
     * Frames earlier than this offset show only the photo, with no scrim or text.
     */
    public static final int LEAD_MS = 1200;
    public static final int GIF_MAX_SIDE = 960;
    /**
     * At 8 fps over 5000 ms, exportAnimatedGif produces round(8 × 5) = 40 frames.
     */
    public static final int GIF_FPS = 8;
    public static final int GIF_DURATION_MS = 5000;
    /** 蒙版峰值（约 90%） */
    public static final float GIF_SCRIM_MAX = 0.9f;

    /**
     * Not instantiable; only the static helpers are used.
     */
    private ImageHideRenderer() {}

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static boolean isLeadNormal(float timeSec) {
        // The comparison is strict, so at exactly 1.2 s the lead phase has already ended.
        return timeSec < LEAD_MS / 1000f;
    }

    /** 0 = 正常照片；1 = 黑幕完全显现 */
    public static float overlayProgress(float timeSec) {
        float leadSec = LEAD_MS / 1000f;
        if (timeSec < leadSec) return 0f;
        // The scrim ramps in over 0.35 s after the lead. At t = 1.375 s, (1.375 − 1.2) / 0.35 =
        // 0.5; from 1.55 s on the result is clamped to 1.
        return clamp01((timeSec - leadSec) / 0.35f);
    }

    public static int scrimAlpha(float timeSec) {
        float p = overlayProgress(timeSec);
        // At full progress this is 255 × 0.9, near 230, so the photo is never fully blacked out.
        return Math.round(255f * GIF_SCRIM_MAX * p);
    }

    public static Bitmap scaleForGif(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int max = Math.max(w, h);
        // Returns the same instance when no scaling is needed, which is why exportAnimatedGif
        // compares by identity before recycling. Example: 1920×1080 gives ratio 0.5 and becomes
        // 960×540.
        if (max <= GIF_MAX_SIDE) return source;
        float ratio = GIF_MAX_SIDE / (float) max;
        // Each side is kept at 2 px or more even for extreme aspect ratios.
        int nw = Math.max(2, Math.round(w * ratio));
        int nh = Math.max(2, Math.round(h * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(source, nw, nh, true);
        return scaled != null ? scaled : source;
    }

    public static void exportAnimatedGif(
            Bitmap baseBitmap,
            String overlayText,
            int color,
            float alphaMax,
            float speed,
            float sizeFactor,
            File outFile,
            StickerRenderer.Progress progress) throws IOException {
        if (baseBitmap == null || baseBitmap.isRecycled()) {
            throw new IOException("没有选择照片");
        }
        String text = overlayText == null ? "" : overlayText.trim();
        Bitmap src = scaleForGif(baseBitmap);
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint basePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        float durationSec = GIF_DURATION_MS / 1000f;
        int totalFrames = Math.max(18, Math.round(GIF_FPS * durationSec));
        // 帧间隔（百分之一秒）
        int delayCs = Math.max(2, Math.round(GIF_DURATION_MS / 10f / totalFrames));
        int size = w * h;
        int[] argb = new int[size];
        byte[] indexed = new byte[size];
        int[] baseArgb = new int[size];
        src.getPixels(baseArgb, 0, w, 0, 0, w, h);
        // The palette comes only from the scaled photo's pixels and the text color. It is computed
        // once and reused for every frame.
        byte[] palette = GifEncoder.buildAdaptivePalette(baseArgb, color);
        // The cache is pre-filled with −1 before the first frame and passed to every
        // toIndexedAdaptive call, so entries persist across frames.
        short[] cache = new short[1 << 15];
        Arrays.fill(cache, (short) -1);

        StickerParams p = new StickerParams();
        p.text = text;
        p.color = color;
        // Text is clamped to a size factor of 0.045–0.42 and a minimum speed of 0.3, centered,
        // with movement, splitting and hidden mode off.
        p.sizeFactor = Math.max(0.045f, Math.min(0.42f, sizeFactor));
        p.alphaMax = clamp01(alphaMax);
        p.speed = Math.max(0.3f, speed);
        p.posX = 0.5f;
        p.posY = 0.5f;
        p.moveEnabled = false;
        p.splitEnabled = false;
        p.hiddenMode = 0;

        GifEncoder encoder = new GifEncoder(w, h, 0, palette);
        if (progress != null) {
            progress.onProgress(6, "正在绘制动态照片（开头是整张正常照片）");
        }
        try {
            for (int i = 0; i < totalFrames; i++) {
                // Frames are evenly spaced over the duration; for example, frame 10 falls at 10 ×
                // 5 / 40 = 1.25 s.
                float timeSec = i * durationSec / totalFrames;
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(src, 0, 0, basePaint);
                // When the text is empty or blank, every frame is just the photo.
                if (!isLeadNormal(timeSec) && !text.isEmpty()) {
                    float prog = overlayProgress(timeSec);
                    int scrim = Math.round(255f * GIF_SCRIM_MAX * prog);
                    canvas.drawColor(Color.argb(scrim, 0, 0, 0));
                    // The time is re-based to the end of the lead, so the flash cycle starts from
                    // zero when the scrim appears.
                    float localTime = timeSec - LEAD_MS / 1000f;
                    float localAlpha = StickerRenderer.alphaAt(localTime, p.speed, p.alphaMax);
                    // Alpha is multiplied by the scrim progress so the text fades in together with
                    // the scrim.
                    StickerRenderer.drawSticker(canvas, p, localAlpha * prog, localTime, w, h, 0.5f, 0.5f, false);
                }
                frame.getPixels(argb, 0, w, 0, 0, w, h);
                // The returned array is kept and passed back on the next frame.
                indexed = GifEncoder.toIndexedAdaptive(argb, size, indexed, palette, cache);
                encoder.addFrame(indexed, delayCs);
                // Reports on every third frame and on the last one, mapping to 10–86%; frame 39
                // gives 10 + 76 = 86.
                if (progress != null && (i % 3 == 0 || i == totalFrames - 1)) {
                    progress.onProgress(
                            10 + (int) (76f * (i + 1) / totalFrames),
                            "正在编码 GIF（开头正常照片 → 点开变文案）"
                    );
                }
            }
            encoder.finish();
            if (progress != null) {
                progress.onProgress(90, "正在写入 GIF 文件");
            }
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(outFile)) {
                out.write(encoder.toByteArray());
                out.flush();
            }
            if (progress != null) {
                progress.onProgress(100, "点开变文案 GIF 生成完成");
            }
        } finally {
            // Frees the working frame and any scaled copy, but never the caller's baseBitmap.
            frame.recycle();
            if (src != baseBitmap && !src.isRecycled()) {
                src.recycle();
            }
        }
    }
}
