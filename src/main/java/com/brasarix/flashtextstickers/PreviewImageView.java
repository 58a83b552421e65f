/*
 * A view that fits one bitmap, centered, inside a dark background and draws the animated text
 * sticker over it with StickerRenderer, using its own clock. A self-reposting animation runnable
 * redraws every frame while the view is playing and attached. Pausing records the elapsed time,
 * and resuming shifts the start time so the animation continues where it stopped. Touches move the
 * sticker center, which is stored as fractions of the view size. Without a usable bitmap, two hint
 * lines are drawn instead.
 */
package com.brasarix.flashtextstickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PreviewImageView extends View {
    private Bitmap bitmap;
    /**
     * Holds a private copy: setParams and setStyle install a new instance, so callers' objects are
     * not shared.
     */
    private StickerParams p = new StickerParams();
    /**
     * The touch position is kept apart from p and overrides p's position only in the per-draw
     * copy.
     */
    private float posX = 0.5f;
    private float posY = 0.5f;
    private boolean playing = true;
    private long animStartMs = SystemClock.uptimeMillis();
    /**
     * Only meaningful while paused; it holds the elapsed time at the moment of pausing.
     */
    private long pausedElapsedMs = 0;
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reposts itself on each animation frame and stops once playing is false or the view is
     * detached.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (playing && isAttachedToWindow()) {
                invalidate();
                postOnAnimation(this);
            }
        }
    };

    public PreviewImageView(Context c) { this(c, null); }

    public PreviewImageView(Context c, AttributeSet a) {
        super(c, a);
        hintPaint.setColor(0xFF94A3B8);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(sp(14));
        setFocusable(true);
    }

    private float sp(float spValue) {
        return spValue * getResources().getDisplayMetrics().scaledDensity;
    }

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; invalidate(); }
    public void setParams(StickerParams next) { if (next != null) { p = next.copy(); invalidate(); } }
    /**
     * Replaces only these style fields and keeps the rest of the current params; alpha is clamped
     * to 0–1 and speed to at least 0.1.
     */
    public void setStyle(String text, int color, float sizeFactor, float alphaMax, float speed) {
        StickerParams next = p.copy();
        next.text = text == null ? "" : text;
        next.color = color;
        next.sizeFactor = sizeFactor;
        next.alphaMax = StickerRenderer.clamp01(alphaMax);
        next.speed = Math.max(0.1f, speed);
        p = next;
        invalidate();
    }
    public void setPlaying(boolean playing) {
        if (playing == this.playing) return;
        long now = SystemClock.uptimeMillis();
        if (playing) {
            this.playing = true;
            // Example: paused at 3000 ms elapsed and resumed at uptime 10000 gives a start of
            // 7000, so elapsed time resumes at 3000.
            animStartMs = now - pausedElapsedMs;
            ticker.run();
        } else {
            pausedElapsedMs = Math.max(0L, now - animStartMs);
            this.playing = false;
            removeCallbacks(ticker);
        }
        invalidate();
    }
    public boolean isPlaying() { return playing; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public void resetPosition() { posX = 0.5f; posY = 0.5f; invalidate(); }

    private float currentTimeSec() {
        // The max(0, …) guards against a start time ahead of the clock.
        long elapsed = playing ? Math.max(0, SystemClock.uptimeMillis() - animStartMs) : pausedElapsedMs;
        // Time wraps every 60 s; an elapsed time of 61500 ms yields 1.5 s.
        return (elapsed % 60000L) / 1000f;
    }

    /**
     * Restarts the redraw loop on re-attach, because it is removed on detach.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (playing) ticker.run(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int winW = getWidth();
        int winH = getHeight();
        canvas.drawColor(Color.parseColor("#101828"));
        if (bitmap == null || bitmap.isRecycled()) {
            float textHeight = hintPaint.getTextSize();
            // Caps the hint size at 7.2% of the width; at 300 px that is 21.6. The size is set on
            // the shared paint, so it stays reduced on later draws.
            float scale = Math.min(textHeight, winW * 0.072f);
            hintPaint.setTextSize(scale);
            hintPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = hintPaint.getFontMetrics();
            float tx = winW / 2f;
            // The ascent is negative, so this places the text's vertical middle on the view's
            // center line.
            float ty = winH * 0.5f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("点下方「选择照片」", tx, ty - scale * 0.55f, hintPaint);
            canvas.drawText("导入照片或视频", tx, ty + scale * 0.65f, hintPaint);
            return;
        }
        float bmpW = bitmap.getWidth();
        float bmpH = bitmap.getHeight();
        // Uniform fit scale. For a 1000×800 view and a 2000×1000 bitmap, fit = min(0.5, 0.8) =
        // 0.5, so the drawn size is 1000×500 with top = 150.
        float fit = Math.min(winW / bmpW, winH / bmpH);
        float drawW = bmpW * fit;
        float drawH = bmpH * fit;
        float left = (winW - drawW) / 2f;
        float top = (winH - drawH) / 2f;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + drawW, top + drawH), bmpPaint);
        float timeSec = currentTimeSec();
        float alpha = StickerRenderer.alphaAt(timeSec, p.speed, p.alphaMax);
        // Copies the params so the touch position does not modify the stored p.
        StickerParams dp = p.copy();
        dp.posX = posX;
        dp.posY = posY;
        // The sticker is laid out against the whole view, not against the bitmap's drawn
        // rectangle.
        StickerRenderer.drawSticker(canvas, dp, alpha, timeSec, winW, winH, posX, posY, true);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Clamps the position to 0.04–0.96; max(1, width) avoids dividing by zero before
                // layout.
                posX = Math.max(0.04f, Math.min(0.96f, event.getX() / Math.max(1, getWidth())));
                posY = Math.max(0.04f, Math.min(0.96f, event.getY() / Math.max(1, getHeight())));
                invalidate();
                return true;
            // Consuming UP and CANCEL keeps the gesture, and the position stays where the finger
            // left it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }
}
