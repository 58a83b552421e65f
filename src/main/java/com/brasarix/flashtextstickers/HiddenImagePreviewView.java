package com.brasarix.flashtextstickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片隐字的两格预览：左格显示原图；右格按 ImageHideRenderer 的调度，
 * 前段显示原图，之后叠加遮罩与文案，给用户即时反馈。
 */
public class HiddenImagePreviewView extends View {

    /** 前段正常照片的时长（秒） */
    private static final float LEAD_SEC = 1.2f;
    private static final long CYCLE_MS = 5000L;

    private String text = "";
    private int textColor = 0xFFFFE600;
    private float sizeFactor = 0.135f;
    private float speedHz = 1.2f;
    private long cycleStartMs = System.currentTimeMillis();

    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final StickerParams params = new StickerParams();
    private final RectF leftRect = new RectF();
    private final RectF rightRect = new RectF();
    private final Rect srcBmpRect = new Rect();
    private final Rect dstBmpRect = new Rect();
    private final Path clipPath = new Path();
    private final float density;

    private Bitmap source;

    public HiddenImagePreviewView(Context c) { this(c, null); }

    public HiddenImagePreviewView(Context c, AttributeSet a) {
        super(c, a);
        density = c.getResources().getDisplayMetrics().density;

        labelBgPaint.setColor(0xCC0F172A);
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(sp(10));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        placeholderPaint.setColor(0xFF98A2B3);
        placeholderPaint.setTextSize(sp(11));
        placeholderPaint.setTextAlign(Paint.Align.CENTER);
        placeholderPaint.setTypeface(Typeface.DEFAULT_BOLD);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));
        borderPaint.setColor(0x22000000);
    }

    public void setPreview(Bitmap bmp, String displayText, int color,
                           float sizeRatio, float speedHz) {
        boolean sourceChanged = source != bmp;
        source = bmp;
        this.text = displayText == null ? "" : displayText.trim();
        this.textColor = color;
        this.sizeFactor = sizeRatio;
        this.speedHz = speedHz;
        if (sourceChanged) cycleStartMs = System.currentTimeMillis();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        cycleStartMs = System.currentTimeMillis();
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        if (w <= 0 || h <= 0) return;

        float pad = dp(4f);
        float gap = dp(6f);
        float half = (w - pad * 2f - gap) / 2f;
        leftRect.set(pad, pad, pad + half, h - pad);
        rightRect.set(leftRect.right + gap, pad, w - pad, h - pad);

        drawLeftPanel(canvas, leftRect);
        drawRightPanel(canvas, rightRect);

        // 动画持续（叠化 + 掠屏）：有图就每帧刷新
        if (hasSource() && isAttachedToWindow()) postInvalidateOnAnimation();
    }

    private void drawLeftPanel(Canvas canvas, RectF r) {
        canvas.save();
        clipRoundRect(canvas, r, dp(12f));
        canvas.translate(r.left, r.top);
        canvas.drawColor(0xFFFFFFFF);
        if (hasSource()) {
            drawContained(canvas, source, 0, 0, r.width(), r.height(), 255);
        } else {
            drawPlaceholder(canvas, r.width() * .5f, r.height() * .56f);
        }
        canvas.restore();
        canvas.drawRoundRect(r, dp(12f), dp(12f), borderPaint);
        drawLabel(canvas, r, "没点开 · 正常照片");
    }

    private void drawRightPanel(Canvas canvas, RectF r) {
        final float w = r.width();
        final float h = r.height();
        canvas.save();
        clipRoundRect(canvas, r, dp(12f));
        canvas.translate(r.left, r.top);
        canvas.drawColor(0xFF0B1220);
        if (hasSource()) {
            // —— 与 ImageHideRenderer 同调度 ——
            float elapsed = ((System.currentTimeMillis() - cycleStartMs) % CYCLE_MS) / 1000f;
            drawContained(canvas, source, 0, 0, w, h, 255);

            if (!ImageHideRenderer.isLeadNormal(elapsed) && !text.isEmpty()) {
                float ov = ImageHideRenderer.overlayProgress(elapsed);
                canvas.drawColor(Color.argb(
                        ImageHideRenderer.scrimAlpha(elapsed), 0, 0, 0));
                params.text = text;
                params.color = textColor;
                params.sizeFactor = Math.max(0.045f, Math.min(0.42f, sizeFactor));
                params.alphaMax = 1.0f;
                params.speed = Math.max(0.3f, speedHz);
                params.posX = 0.5f;
                params.posY = 0.5f;
                params.moveEnabled = false;
                params.splitEnabled = false;
                params.hiddenMode = 0;
                float oe = elapsed - LEAD_SEC;
                float amb = StickerRenderer.alphaAt(oe, params.speed, 1f) * ov;
                StickerRenderer.drawSticker(canvas, params, amb, oe, w, h, 0.5f, 0.5f, false);
            }
        } else {
            drawPlaceholder(canvas, w * .5f, h * .56f);
        }
        canvas.restore();
        canvas.drawRoundRect(r, dp(12f), dp(12f), borderPaint);
        drawLabel(canvas, r, "点开后 · 正常照片变文案");
    }

    private boolean hasSource() {
        return source != null && !source.isRecycled();
    }

    private void drawContained(Canvas canvas, Bitmap bmp, float x, float y,
                               float dw, float dh, int alpha) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if (bw <= 0 || bh <= 0) return;
        float s = Math.min(dw / bw, dh / bh);
        float fw = bw * s, fh = bh * s;
        float left = x + (dw - fw) / 2f;
        float top = y + (dh - fh) / 2f;
        srcBmpRect.set(0, 0, bw, bh);
        dstBmpRect.set(Math.round(left), Math.round(top),
                Math.round(left + fw), Math.round(top + fh));
        bmpPaint.setAlpha(alpha);
        canvas.drawBitmap(bmp, srcBmpRect, dstBmpRect, bmpPaint);
        bmpPaint.setAlpha(255);
    }

    private void drawPlaceholder(Canvas canvas, float cx, float cy) {
        canvas.drawText("选照片后", cx, cy - sp(2), placeholderPaint);
        canvas.drawText("这里实时预览", cx, cy + sp(13), placeholderPaint);
    }

    private void drawLabel(Canvas canvas, RectF r, String t) {
        float px = dp(6f), py = dp(3f);
        float tw = labelPaint.measureText(t);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float th = fm.descent - fm.ascent;
        float l = r.left + dp(5f), top = r.top + dp(5f);
        RectF bg = new RectF(l, top, l + tw + px * 2f, top + th + py * 2f);
        canvas.drawRoundRect(bg, dp(7f), dp(7f), labelBgPaint);
        canvas.drawText(t, l + px, top + py - fm.ascent, labelPaint);
    }

    private void clipRoundRect(Canvas canvas, RectF rect, float radius) {
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }

    private float dp(float v) { return v * density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
}
