/*
 * Renders a bold, black-outlined text sticker onto a bitmap and writes the result as an animated
 * GIF or a PNG. exportGif and exportPng prepare a working bitmap and call drawSticker, which sizes
 * and wraps the text through layoutStickerBlock and wrapLines, places it (optionally sliding via
 * resolveCenterX), and draws it either whole or sliced into strips with gaps via drawPass. The GIF
 * path changes opacity per frame with alphaAt and hands indexed frames to GifEncoder. A hiddenMode
 * of 2 adds a faint text line near the bottom of every drawn frame, while a hiddenMode of 1 passes
 * the finished file to HiddenTextCodec.embed after it is written.
 */
package com.brasarix.flashtextstickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 文字贴纸渲染引擎（闪烁 · 平移循环 · 分段穿插 · 自动换行 · 隐藏载荷）。 */
public class StickerRenderer {

    /**
     * Callback for export progress, invoked synchronously from the export methods with a percent
     * from 0 to 100 and a short stage label.
     */
    public interface Progress {
        void onProgress(int percent, String stage);
    }

    /** GIF：两边最大 1920。 */
    public static final int GIF_MAX_SIDE = 1920;
    /** 图片：两边最大 4096。 */
    public static final int PHOTO_MAX_DIM = 4096;
    /**
     * Line limit for the first wrapping attempts in layoutStickerBlock; its fallbacks allow 12 and
     * then 16 lines.
     */
    private static final int MAX_STICKER_LINES = 4;

    /** 闪烁透明度：cos 波，0.5*(cos(2π·speed·t)+1)，再 ×alphaMax。 */
    public static float alphaAt(float t, float speed, float alphaMax) {
        // One flash period lasts 1/speed seconds: with speed 1, t=0 gives alphaMax, t=0.25 gives
        // half of it and t=0.5 gives 0.
        return (float) (alphaMax * 0.5 * (Math.cos(2 * Math.PI * speed * t) + 1));
    }

    /**
     * Turns line breaks into spaces so the text can be measured and drawn as a single line; null
     * yields an empty string.
     */
    public static String cleanText(String text) {
        if (text == null) return "";
        return text.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * 在画布指定中心点绘制居中排版的文字。
     * 会按 maxWidth 自动缩小字号以完整显示。
     */
    public static void drawText(Canvas canvas, String text, float cx, float cy, float size, float maxWidth, int color, float alpha) {
        String line = cleanText(text);
        if (line.isEmpty()) return;
        // Alpha values that round to 2 or less out of 255 (below about 0.01) skip drawing
        // entirely.
        int alphaInt = Math.round(clamp01(alpha) * 255f);
        if (alphaInt <= 2) return;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        fill.setTextAlign(Paint.Align.CENTER);
        fill.setColor(color);
        fill.setAlpha(alphaInt);
        // The stroke paint copies the fill's typeface, alignment and size, then becomes a black
        // outline.
        Paint stroke = new Paint(fill);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setAlpha(alphaInt);
        float actual = Math.max(12f, size);
        fill.setTextSize(actual);
        stroke.setTextSize(actual);
        // 宽度过大时按比例缩小字号以完整显示——用 93%/步 的细步长缓着缩、循环上限兜底。
        int guard = 0;
        float width = fill.measureText(line);
        // Each step multiplies the size by 0.93 and re-measures; the size check happens before
        // shrinking, so the result can end slightly below 12 (12.5 becomes 11.625), and at most 60
        // steps run.
        while (width > maxWidth && actual > 12f && guard++ < 60) {
            actual *= 0.93f;
            fill.setTextSize(actual);
            stroke.setTextSize(actual);
            width = fill.measureText(line);
        }
        // The outline is 12% of the final size but never thinner than 3 px, so it follows text
        // that was shrunk.
        stroke.setStrokeWidth(Math.max(3f, actual * 0.12f));
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        Paint.FontMetrics fm = fill.getFontMetrics();
        // Ascent is negative, so this centres the glyph box on cy: with ascent -40 and descent 10
        // the baseline lands at cy + 15.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        // Drawing the stroke first lets the fill cover the inner half of the outline, leaving a
        // black rim only around the glyphs.
        canvas.drawText(line, cx, baseline, stroke);   // 先描边
        canvas.drawText(line, cx, baseline, fill);      // 再填色
    }

    /** 按最大宽度缩小字号，返回 {字号, 文字宽度}。 */
    public static float[] fittedTextMetrics(String text, float baseSize, float maxWidth) {
        String clean = cleanText(text);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float actualSize = Math.max(12f, baseSize);
        textPaint.setTextSize(actualSize);
        // Empty text measures as 0, so the loop is skipped and the returned size is max(12,
        // baseSize).
        float textWidth = clean.isEmpty() ? 0f : textPaint.measureText(clean);
        // 渐进缩小字号避免单次大幅跳变（93%/步 × 上限兜底）。
        int guard = 0;
        // Same 0.93 step as drawText but with up to 80 steps; the returned width is measured at
        // the final size.
        while (textWidth > maxWidth && actualSize > 12f && guard++ < 80) {
            actualSize *= 0.93f;
            textPaint.setTextSize(actualSize);
            textWidth = textPaint.measureText(clean);
        }
        return new float[]{actualSize, textWidth};
    }

    /**
     * Result of layoutStickerBlock: the wrapped lines, the chosen text size, the widest measured
     * line (not the width limit), the baseline-to-baseline distance, and the total height from the
     * first line's ascent to the last line's descent.
     */
    private static class TextBlock {
        String[] lines;
        float size;
        float maxWidth;
        float lineStep;
        float blockHeight;
    }

    /** 仅按字符尝试换行，不做连词/词组处理；任何单字超过最大宽度都会失败。 */
    private static String[] wrapLines(String text, Paint paint, float maxWidth, int maxLines) {
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int index = 0;
        // Walks the text by code point so surrogate pairs such as emoji are never split across
        // lines.
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            String character = new String(Character.toChars(codePoint));
            index += Character.charCount(codePoint);
            // The first character of a line is accepted if it fits alone; a character wider than
            // maxWidth can't be placed anywhere, so null is returned.
            if (line.length() == 0) {
                if (paint.measureText(character) > maxWidth) return null;
                line.append(character);
                continue;
            }
            // Greedy fill: a character joins the current line while the whole line still measures
            // within maxWidth, otherwise the line is closed.
            if (paint.measureText(line.toString() + character) <= maxWidth) {
                line.append(character);
            } else {
                result.add(line.toString());
                // Closing a line when the limit is already reached means more text remains, so the
                // layout fails with null; with maxLines 4 the fifth break returns null.
                if (result.size() >= maxLines) return null;
                line.setLength(0);
                if (paint.measureText(character) > maxWidth) return null;
                line.append(character);
            }
        }
        if (line.length() > 0) {
            result.add(line.toString());
            // An empty text returns an empty array rather than null.
            if (result.size() > maxLines) return null;
        }
        return result.toArray(new String[0]);
    }

    private static TextBlock layoutStickerBlock(String rawText, float requestedSize, float maxLineWidth, float minimumSize) {
        if (rawText == null) return null;
        // Line breaks become spaces because the text is re-wrapped purely by width.
        String text = rawText.replace('\r', ' ').replace('\n', ' ').trim();
        if (text.isEmpty()) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);

        // The size never goes below 9, whatever minimumSize the caller passes.
        float minSize = Math.max(9f, minimumSize);
        float actualSize = Math.max(minSize, requestedSize);
        String[] lines = null;
        int guard = 0;
        // Shrinks by 8% per attempt until the text fits in MAX_STICKER_LINES; a request of 40 with
        // minimum 18 tries 40, 36.8, 33.856 and so on, clamped to 18.
        while (guard++ < 80) {
            paint.setTextSize(actualSize);
            lines = wrapLines(text, paint, maxLineWidth, MAX_STICKER_LINES);
            if (lines != null) break;
            // Once the size has reached the minimum, one more attempt allows up to 12 lines before
            // this loop ends.
            if (actualSize <= minSize + 0.01f) {
                lines = wrapLines(text, paint, maxLineWidth, 12);
                break;
            }
            actualSize = Math.max(minSize, actualSize * 0.92f);
        }
        // 兜底：仍无法（如超级长单词）—— 再往下压一段，最终允许多行强折叠。
        if (lines == null) {
            float floorSize = minSize;
            for (guard = 0; guard < 40; guard++) {
                floorSize = Math.max(9f, floorSize * 0.9f);
                paint.setTextSize(floorSize);
                lines = wrapLines(text, paint, maxLineWidth, 16);
                if (lines != null) {
                    actualSize = floorSize;
                    break;
                }
                if (floorSize <= 9f) break;
            }
        }
        // Null here means the text does not fit even at size 9 (for example a single glyph wider
        // than the limit), and callers then draw nothing.
        if (lines == null || lines.length == 0) return null;

        paint.setTextSize(actualSize);
        float measuredWidth = 0f;
        // The widest line, not the width limit, is stored so centring and clipping follow the real
        // text extent.
        for (String line : lines) measuredWidth = Math.max(measuredWidth, paint.measureText(line));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineStep = 1.16f * actualSize;
        // One full line box plus one step per extra line: with size 20, a line box of 24 and 3
        // lines, 24 + 2 × 23.2 = 70.4.
        float height = (metrics.descent - metrics.ascent) + (lines.length - 1) * lineStep;
        TextBlock block = new TextBlock();
        block.lines = lines; block.size = actualSize; block.maxWidth = measuredWidth;
        block.lineStep = lineStep; block.blockHeight = height;
        return block;
    }

    /** 按模式解析文字中心 x：往返循环(0)、左→右(1)、右→左(其他)。 */
    public static float resolveCenterX(StickerParams p, float t, float W, float textWidth) {
        // posX is a fraction of the width, so 0.5 means the horizontal centre.
        float fixedX = p.posX * W;
        if (!p.moveEnabled) return fixedX;
        float margin = Math.max(0.02f * W, 2f);
        // Keeps the whole text inside a margin of 2% of W (at least 2 px); text too wide for that
        // range is simply centred.
        float minCx = margin + textWidth / 2f, maxCx = W - margin - textWidth / 2f;
        if (maxCx <= minCx) return W / 2f;
        float speed = Math.max(0.05f, p.moveSpeed), ph;
        if (p.moveMode == 0) {
            // Phase runs from 0 to 2 and is folded back, giving a ping-pong path: speed 0.5 at t=3
            // gives 1.5, folded to 0.5, the midpoint.
            ph = (t * speed) % 2f; if (ph < 0) ph += 2f;
            if (ph > 1f) ph = 2f - ph;
        } else if (p.moveMode == 1) {  // 左 → 右
            // Sawtooth from left to right that jumps back at each whole period.
            ph = (t * speed) % 1f; if (ph < 0) ph += 1f;
        } else {                       // 右 → 左
            // At whole periods the phase is 1, so this mode starts at the right edge and slides
            // left.
            ph = 1f - ((t * speed) % 1f); if (ph < 0) ph += 1f;
        }
        // Example: W=1000, text 400 wide, margin 20 gives the range 220..780; mode 1 with speed
        // 0.25 at t=1 gives 220 + 0.25 × 560 = 360.
        return minCx + ph * (maxCx - minCx);
    }

    /** 绘制一行贴纸文字（描边 + 填色），透明度用叠加 alpha 的方式——无需逐帧 saveLayer。 */
    private static void drawPass(Canvas canvas, String text, float x, float baseline, float alpha, Paint fill, Paint stroke, boolean centered) {
        // Mutates the caller's paints: alpha and alignment stay set after the call, which is why
        // every pass sets them again.
        int alphaValue = Math.round(clamp01(alpha) * 255f);
        if (alphaValue <= 2) return;
        fill.setAlpha(alphaValue);
        // The outline is drawn at 90% of the fill's opacity.
        stroke.setAlpha(Math.round(alphaValue * 0.9f));
        if (centered) {
            fill.setTextAlign(Paint.Align.CENTER);
            stroke.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, x, baseline, stroke);   // 先描边
            canvas.drawText(text, x, baseline, fill);     // 再填色
        } else {
            fill.setTextAlign(Paint.Align.LEFT);
            stroke.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, x, baseline, stroke);
            canvas.drawText(text, x, baseline, fill);
        }
    }

    /** 把一段文字在画布 (cx, cy 中心) 处画上去——是文字贴纸的核心绘制入口（含分段穿插、隐藏水印）。 */
    public static void drawSticker(Canvas canvas, StickerParams p, float alpha, float t, float W, float H, float cxFrac, float cyFrac, boolean useFrameTime) {
        String text = p.text == null ? "" : p.text;
        alpha = clamp01(alpha);
        // Blank text or near-zero alpha skips the sticker, but control still falls through to the
        // watermark call at the end.
        if (!text.trim().isEmpty() && alpha > 0.004f) {
            float shortSide = Math.min(W, H);
            // Sizes scale with the short side: on 1080×1920 the default is max(18, 25.92) = 25.92
            // and sizeFactor 0.06 requests 64.8, with lines wrapped at 92% of the width (993.6).
            float defaultSize = Math.max(18f, 0.024f * shortSide);
            float requestedSize = Math.max(defaultSize, p.sizeFactor * shortSide);
            float textMaxWidth = 0.92f * W;
            TextBlock block = layoutStickerBlock(text, requestedSize, textMaxWidth, defaultSize);
            if (block != null) {
                float cx;
                if (useFrameTime && p.moveEnabled) {
                    // A copy carries the override position, so the caller's params stay unchanged
                    // while resolveCenterX reads cxFrac as the base.
                    StickerParams resolvedParams = p.copy(); resolvedParams.posX = cxFrac;
                    cx = resolveCenterX(resolvedParams, t, W, block.maxWidth);
                } else cx = cxFrac * W;
                float cy = cyFrac * H;

                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setTypeface(Typeface.DEFAULT_BOLD);
                fill.setTextAlign(Paint.Align.LEFT);
                fill.setColor(p.color);
                fill.setTextSize(block.size);
                Paint stroke = new Paint(fill);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setColor(Color.BLACK);
                float strokeWidth = Math.max(3f, block.size * 0.12f);
                stroke.setStrokeWidth(strokeWidth);
                stroke.setStrokeJoin(Paint.Join.ROUND);
                stroke.setStrokeCap(Paint.Cap.ROUND);

                Paint.FontMetrics metrics = fill.getFontMetrics();
                // The block's top sits half its height above cy; subtracting the negative ascent
                // moves down to the first baseline.
                float topBaseline = cy - block.blockHeight / 2f - metrics.ascent;
                // Clip rectangles are widened on the outer edges by half the stroke plus 2 px so
                // the outline is not cut at the block's border.
                float outset = strokeWidth * 0.5f + 2f;
                int lines = block.lines.length;
                // splitDensity is a percentage mapped to 0..1; zero or a disabled split takes the
                // plain path.
                float density = Math.max(0f, Math.min(1f, p.splitDensity / 100f));
                if (!p.splitEnabled || density <= 0.0005f) {
                    for (int i = 0; i < lines; i++) {
                        String lineText = block.lines[i];
                        float lineWidth = fill.measureText(lineText);
                        float x = cx - lineWidth / 2f;
                        float baseline = topBaseline + i * block.lineStep;
                        drawPass(canvas, lineText, x, baseline, alpha, fill, stroke, false);
                    }
                    // The plain path draws the watermark itself and returns early, so it is not
                    // drawn twice by the final call.
                    drawHiddenWatermark(canvas, p, W, H);
                    return;
                }

                float[] boundaries = ratiosFor(p);
                int partCount = boundaries.length - 1;
                // Horizontal slicing: the block is cut into equal-height bands, and each band is
                // drawn by clipping and re-drawing every line, with inner band edges pulled back
                // to leave gaps.
                if (!p.splitVertical) {
                    float blockTop = topBaseline + metrics.ascent;
                    float blockHeight = Math.max(1f, topBaseline + (lines - 1) * block.lineStep + metrics.descent - blockTop);
                    float left = cx - block.maxWidth / 2f;
                    final float separationFactor = 0.42f;
                    float preferredSeparation = (separationFactor * blockHeight) / Math.max(1, partCount - 1);
                    float maximumSeparation = Math.min(block.size * 0.16f, preferredSeparation);
                    // Example: size 50, block height 60, 3 parts gives preferred 0.42 × 60 / 2 =
                    // 12.6, capped at 0.16 × 50 = 8; density 0.5 gives separation 2, so each inner
                    // boundary loses 2 px on both sides, a 4 px gap.
                    float separation = 0.5f * maximumSeparation * density;
                    for (int part = 0; part < partCount; part++) {
                        float partTopBoundary = blockTop + boundaries[part] * blockHeight;
                        float partBottomBoundary = blockTop + boundaries[part + 1] * blockHeight;
                        // Only the first band's top and the last band's bottom are pushed outward;
                        // every inner edge shrinks by the separation.
                        float clipTop = part == 0 ? partTopBoundary - outset : partTopBoundary + separation;
                        float clipBottom = part == partCount - 1 ? partBottomBoundary + outset : partBottomBoundary - separation;
                        // A band whose clip collapsed to nothing is skipped.
                        if (clipBottom <= clipTop + 0.01f) continue;
                        // save/restore keeps each band's clip from narrowing the next one.
                        canvas.save();
                        canvas.clipRect(left - outset, clipTop, left + block.maxWidth + outset, clipBottom);
                        for (int i = 0; i < lines; i++) {
                            String lineText = block.lines[i];
                            float lineWidth = fill.measureText(lineText);
                            drawPass(canvas, lineText, cx - lineWidth / 2f, topBaseline + i * block.lineStep, alpha, fill, stroke, false);
                        }
                        canvas.restore();
                    }
                } else {
                    // Vertical slicing works per character: each glyph is cut into equal-width
                    // strips, each clipped and drawn separately.
                    for (int i = 0; i < lines; i++) {
                        String lineText = block.lines[i];
                        float lineWidth = fill.measureText(lineText);
                        float left = cx - lineWidth / 2f;
                        float baseline = topBaseline + i * block.lineStep;
                        // The clip spans the whole block height, not just this line, since only
                        // the horizontal edges matter here.
                        float clipTop = topBaseline + metrics.ascent - outset;
                        float clipBottom = topBaseline + (lines - 1) * block.lineStep + metrics.descent + outset;
                        int idx = 0;
                        float charLeft = left;
                        while (idx < lineText.length()) {
                            int codePoint = lineText.codePointAt(idx);
                            String ch = new String(Character.toChars(codePoint));
                            idx += Character.charCount(codePoint);
                            float charWidth = fill.measureText(ch);
                            // Zero-width characters draw nothing but still advance by their
                            // measured width.
                            if (charWidth > 0.01f) {
                                // Same separation formula as the horizontal case but based on the
                                // character width, so narrow glyphs get proportionally thinner
                                // gaps.
                                float preferredSeparation = (0.42f * charWidth) / Math.max(1, partCount - 1);
                                float maximumSeparation = Math.min(block.size * 0.16f, preferredSeparation);
                                float separation = 0.5f * maximumSeparation * density;
                                for (int part = 0; part < partCount; part++) {
                                    float clipLeft = charLeft + boundaries[part] * charWidth;
                                    float clipRight = charLeft + boundaries[part + 1] * charWidth;
                                    clipLeft = part == 0 ? clipLeft - outset : clipLeft + separation;
                                    clipRight = part == partCount - 1 ? clipRight + outset : clipRight - separation;
                                    if (clipRight <= clipLeft + 0.01f) continue;
                                    canvas.save();
                                    canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
                                    drawPass(canvas, ch, charLeft, baseline, alpha, fill, stroke, false);
                                    canvas.restore();
                                }
                            }
                            charLeft += charWidth;
                        }
                    }
                }
            }
        }
        // Reached after the sliced paths and when the sticker itself is skipped, so with the plain
        // path's own call the watermark is drawn on every call while hiddenMode is 2.
        drawHiddenWatermark(canvas, p, W, H);
    }

    private static float[] ratiosFor(StickerParams p) {
        // The part count is clamped to 2..4; 3 gives boundaries {0, 1/3, 2/3, 1}.
        int count = Math.max(2, Math.min(4, p.splitParts));
        float[] result = new float[count + 1];
        for (int index = 0; index <= count; index++) result[index] = index / (float) count;
        return result;
    }

    /** 隐藏模式 2：在画面下方以低透明度绘制白字黑边的隐藏文字，透明度随强度。 */
    private static void drawHiddenWatermark(Canvas canvas, StickerParams p, float W, float H) {
        if (p.hiddenMode != 2) return;
        String text = p.hiddenText == null ? "" : p.hiddenText;
        if (text.trim().isEmpty()) return;
        // Strength is read as a percentage clamped to 2..50, giving an opacity of 0.02 to 0.5.
        float alpha = Math.max(2f, Math.min(50f, p.hiddenStrength)) / 100f;
        // Size is 5.5% of the short side but at least 14, wrapped at 86% of the width, with a
        // floor of 45% of that size and at least 12.
        float requestedSize = Math.max(14f, Math.min(W, H) * 0.055f);
        TextBlock block = layoutStickerBlock(
                text, requestedSize, 0.86f * W, Math.max(12f, requestedSize * 0.45f));
        if (block == null) return;
        // Placed at 87% of the height, then moved so its bottom stays above the 96% line and its
        // top does not rise above the 52% line; the second check wins for very tall blocks.
        // Example: H=1000 with block height 200 moves cy from 870 to 860.
        float cx = W * 0.5f, cy = H * 0.87f;
        if (cy + block.blockHeight / 2f > H * 0.96f) cy = H * 0.96f - block.blockHeight / 2f;
        if (cy - block.blockHeight / 2f < H * 0.52f) cy = H * 0.52f + block.blockHeight / 2f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        fill.setTextSize(block.size);
        fill.setTextAlign(Paint.Align.LEFT);
        fill.setColor(Color.WHITE);
        fill.setAlpha(Math.round(clamp01(alpha) * 255f));
        Paint stroke = new Paint(fill);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(Math.max(2f, block.size * 0.09f));
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        // The outline is 60% of the fill's opacity; unlike drawPass there is no minimum-alpha skip
        // here.
        stroke.setAlpha(Math.round(clamp01(alpha * 0.6f) * 255f));
        Paint.FontMetrics metrics = fill.getFontMetrics();
        float topBaseline = cy - block.blockHeight / 2f - metrics.ascent;
        for (int i = 0; i < block.lines.length; i++) {
            String lineText = block.lines[i];
            float lineWidth = fill.measureText(lineText);
            float x = cx - lineWidth / 2f;
            float baseline = topBaseline + i * block.lineStep;
            canvas.drawText(lineText, x, baseline, stroke);
            canvas.drawText(lineText, x, baseline, fill);
        }
    }

    /* ===================== 尺寸与缩放 ===================== */

    /** 把 Bitmap 直接尺寸缩到 GIF_MAX_SIDE 以内。 */
    public static Bitmap makeGifSizeBitmap(Bitmap src) {
        int longSide = Math.max(src.getWidth(), src.getHeight());
        // The ratio is capped at 1, so smaller images keep their size; 4000×3000 gives 0.48 and
        // 1920×1440.
        float ratio = Math.min(1f, GIF_MAX_SIDE / (float) longSide);
        // Each side is kept at 2 px or more.
        int nw = Math.max(2, Math.round(src.getWidth() * ratio));
        int nh = Math.max(2, Math.round(src.getHeight() * ratio));
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    /** 按 Uri 解码 Bitmap，并按 EXIF 摆正 + 两遍解码（大图直接采样，省内存）。 */
    public static Bitmap loadBitmap(Context context, Uri uri, int maxDim) throws IOException {
        // The first pass reads only the dimensions; each pass reopens the Uri because the previous
        // stream was consumed.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IOException("无法打开图片");
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("不是有效的图片");
        // The sample size doubles until both sides fit within maxDim: 9000×6000 with maxDim 4096
        // goes 1, 2, 4, giving 2250×1500. A maxDim of 0 or less decodes at full size.
        int sample = 1;
        if (maxDim > 0) {
            while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IOException("无法打开图片");
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bitmap == null) throw new IOException("图片解码失败");
        // 按 EXIF 摆正。
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Reading EXIF is best-effort; any failure leaves the orientation normal and the image
        // unrotated.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is != null) orientation = new ExifInterface(is).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) { }
        int deg = 0;
        // Only the three pure rotations are handled; other orientation values, such as mirrored
        // ones, leave the bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: deg = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: deg = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: deg = 270; break;
        }
        if (deg != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The unrotated bitmap is freed only when a new one was actually created.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    /* ===================== GIF 导出 ===================== */

    /** 导出 GIF：逐帧绘制闪烁贴纸，用自适应调色板编码。 */
    public static void exportGif(Bitmap source, StickerParams p, File outFile, Progress progress) throws IOException {
        // Works on a downscaled copy; the finally block recycles it only when it is not the
        // caller's bitmap.
        Bitmap bitmap = makeGifSizeBitmap(source);
        int W = bitmap.getWidth(), H = bitmap.getHeight();
        Bitmap drawBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawBitmap);
        Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        float speed = Math.max(0.1f, p.speed);
        float seconds;
        float fpsTarget;
        int maxFrames;
        int resolution = Math.max(W, H);
        // A positive gifDurationSec selects a fixed-length clip at 6 fps, capped at 30, 40 or 50
        // frames depending on whether the long side is above 1400, above 800, or smaller.
        if (p.gifDurationSec > 0) {
            // 自定义时长：限制在 3–10 秒，帧数自动铺满该时长。
            seconds = Math.max(3f, Math.min(10f, p.gifDurationSec));
            fpsTarget = 6f;
            maxFrames = resolution > 1400 ? 30 : resolution > 800 ? 40 : 50;
        } else {
            // The default length is two flash periods (2/speed) clamped to 1–4 s; with movement it
            // grows to one full movement period (2/moveSpeed for ping-pong, 1/moveSpeed
            // otherwise), capped at 5 s.
            seconds = Math.max(1f, Math.min(4f, 2f / speed));
            if (p.moveEnabled) {
                float period = p.moveMode == 0 ? 2f : 1f;
                seconds = Math.max(seconds, Math.min(5f, period / Math.max(0.05f, p.moveSpeed)));
            }
            seconds = Math.max(0.6f, Math.min(6f, seconds));
            fpsTarget = 12f;          // 默认路径
            maxFrames = resolution > 1400 ? 20 : resolution > 800 ? 28 : 36;
        }

        // Frame count is fps × length, clamped between 10 and the resolution cap: speed 1, no
        // movement, long side 1920 gives 2 s and round(12 × 2) = 24, capped to 20.
        int frames = Math.max(10, Math.min(maxFrames, Math.round(fpsTarget * seconds)));
        // The value is seconds × 100 / frames, the frame time in hundredths of a second, at least
        // 2: 2 s over 20 frames gives 10.
        int delayCs = Math.max(2, Math.round(seconds * 100f / frames));

        // 按原图像素和贴纸主色生成自适应调色板。
        int[] rgbBuffer = new int[W * H];
        byte[] indexBuffer = new byte[W * H];
        int[] framePixels = new int[W * H];
        bitmap.getPixels(framePixels, 0, W, 0, 0, W, H);
        // The palette is built once from the base image (before any text) plus the sticker colour,
        // and every frame is indexed against it.
        byte[] palette = GifEncoder.buildAdaptivePalette(framePixels, p.color);
        // Lookup cache of 1<<15 entries, filled with -1 and shared across all frames so colours
        // mapped in earlier frames are reused.
        short[] colorCache = new short[1 << 15];
        Arrays.fill(colorCache, (short) -1);
        GifEncoder encoder = new GifEncoder(W, H, 0, palette);

        if (progress != null) progress.onProgress(6, "正在绘制动态帧");
        try {
            for (int f = 0; f < frames; f++) {
                // t stops one step short of seconds, so the last frame leads straight back into
                // the first when the clip loops.
                float t = f * seconds / frames;
                float alpha = alphaAt(t, speed, p.alphaMax);

                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The base image is drawn again each frame before the sticker, painting over the
                // previous frame's text.
                canvas.drawBitmap(bitmap, 0, 0, drawPaint);
                // Passing true lets drawSticker animate the position from t when movement is
                // enabled.
                drawSticker(canvas, p, alpha, t, W, H, p.posX, p.posY, true);

                drawBitmap.getPixels(rgbBuffer, 0, W, 0, 0, W, H);
                indexBuffer = GifEncoder.toIndexedAdaptive(rgbBuffer, W * H, indexBuffer, palette, colorCache);
                encoder.addFrame(indexBuffer, delayCs);

                // Progress runs from 10 to 86 across frames, reported on even frames and the last
                // one to limit callbacks.
                if (progress != null && (f % 2 == 0 || f == frames - 1)) {
                    progress.onProgress(10 + (int) (76f * (f + 1) / frames), "正在编码高清 GIF");
                }
            }
            encoder.finish();
            if (progress != null) progress.onProgress(90, "正在写入文件");
            try (OutputStream os = new FileOutputStream(outFile)) {
                os.write(encoder.toByteArray());
                os.flush();
            }
            // hiddenMode 1 hands the written file to HiddenTextCodec.embed only after the output
            // stream has been closed.
            if (p.hiddenMode == 1) HiddenTextCodec.embed(outFile, p);
            if (progress != null) progress.onProgress(100, "GIF 生成完成");
        } finally {
            drawBitmap.recycle();
            if (bitmap != source && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /* ===================== PNG 导出 ===================== */

    /** 导出 PNG：原分辨率 + 静态文字贴纸 + 可选隐藏载荷。 */
    public static void exportPng(Bitmap source, StickerParams p, File outFile, Progress progress) throws IOException {
        int W = source.getWidth(), H = source.getHeight();
        // A mutable copy is drawn on, so the source bitmap is left unchanged and at full
        // resolution.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null) throw new IOException("图片复制失败");
        Canvas canvas = new Canvas(bitmap);
        if (progress != null) progress.onProgress(20, "正在绘制原画质图片");
        // A single still frame at full alphaMax and t=0; passing false keeps the sticker at posX
        // instead of a moving position.
        drawSticker(canvas, p, p.alphaMax, 0f, W, H, p.posX, p.posY, false);
        if (progress != null) progress.onProgress(60, "正在保存图片");
        try {
            try (OutputStream os = new FileOutputStream(outFile)) {
                // A false return from compress becomes an IOException so callers see write
                // failures.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("PNG 写入失败");
                os.flush();
            }
            if (p.hiddenMode == 1) HiddenTextCodec.embed(outFile, p);
        } finally {
            // The copy is recycled even on failure; the 100% report is sent only after success.
            bitmap.recycle();
        }
        if (progress != null) progress.onProgress(100, "PNG 生成完成");
    }

    public static float clamp01(float a) {
        // Clamps to 0..1; 1.3 gives 1 and -0.2 gives 0.
        return a < 0f ? 0f : (a > 1f ? 1f : a);
    }
}
