/*
 * Draws a sticker over other content using the playback time from a bound TimeProvider while
 * playing, or a stored manual time while paused. Setters store a copied StickerParams and redraw.
 * setPlaying starts a ticker that invalidates every animation frame while attached, and on pause
 * freezes the provider's time into manualTimeMs. onDraw skips times outside [startMs, endMs],
 * pulses alpha only while playing, and hands the renderer a copy carrying the dragged position.
 */
package com.brasarix.flashtextstickers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 透明 Overlay
 * 	• 可拖动位置
 * 	• 使用当前播放时间
 */
public class OverlayView extends View {
	
	// ======== 公开配置：可在代码中动态更改，绘制时即刻生效 ========
	private StickerParams p = new StickerParams();
	
	// ======== 拖动位置（归一化坐标：0~1） ========
	private float posX = 0.5f, posY = 0.5f;
	
	// ======== 显示时间窗口 ========
	private long startMs = 0, endMs = Long.MAX_VALUE;
	
	// ======== 时间来源（由 MainActivity 绑定）========
	private TimeProvider timeProvider;
	/**
	 * Also re-synced from the provider when the user drags while paused.
	 */
	private long manualTimeMs = 0; // 当不播放时，使用手动时间
	
	// ======== 渲染循环 ========
	private boolean playing = false;
	/**
	 * Reposts itself every frame and stops by itself once playing is false or the view detaches.
	 * onAttachedToWindow restarts it.
	 */
	private final Runnable ticker = new Runnable() {
		@Override public void run() {
			if (playing && isAttachedToWindow()) {
				invalidate();
				postOnAnimation(this);
			}
		}
	};
	
	/** Overlay 用这个接口获取“当前播放时间” */
	public interface TimeProvider { long currentTimeMs(); }
	public OverlayView(Context c) { this(c, null); }
	public OverlayView(Context c, AttributeSet a) {
		super(c, a);
		setFocusable(true);
	}
	
	/** 绑定时间来源（可选） */
	public void setTimeProvider(TimeProvider tp) { this.timeProvider = tp; }
	
	// ======== 外部 Setter（常用参数都有） ========
	public void setParams(StickerParams src) {
		if (src == null) return;
		// The copy keeps later edits to the caller's object from changing what is drawn.
		p = src.copy();
		invalidate();
	}
	public void setStyle(String text, int color, float sizeFactor, float alphaMax, float speed) {
		StickerParams np = p.copy();
		np.text = (text != null ? text : "");
		np.color = color;
		np.sizeFactor = sizeFactor;
		np.alphaMax = StickerRenderer.clamp01(alphaMax);
		// The speed floor is 0.1, so passing 0 gives 0.1.
		np.speed = Math.max(0.1f, speed);
		p = np;
		invalidate();
	}
	public void setRange(long startMs, long endMs) {
		// The end is never before the start; setRange(-5, -10) gives start 0 and end 0.
		this.startMs = Math.max(0, startMs);
		this.endMs = Math.max(this.startMs, endMs);
		invalidate();
	}
	public void setManualTime(long ms) { this.manualTimeMs = Math.max(0, ms); invalidate(); }
	
	public void setPlaying(boolean on) {
		if (on == playing) return;
		if (!on) {
			// 切到暂停：锁定到当前时间
			if (timeProvider != null) manualTimeMs = timeProvider.currentTimeMs();
			playing = false;
			removeCallbacks(ticker);
			invalidate();
		} else {
			// 切到播放：开始逐帧刷新
			playing = true;
			// Draws at once and schedules the next frame. If the view is not attached, the loop
			// begins in onAttachedToWindow.
			ticker.run();
		}
	}
	public boolean isPlaying() { return playing; }
	
	public float getPosX() { return posX; }
	public float getPosY() { return posY; }
	public void resetPosition() { posX = 0.5f; posY = 0.5f; invalidate(); }
	
	
	// ======== 生命周期 ========
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (playing) ticker.run();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Drops any pending ticker so no frame is posted after detaching.
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
	
	// ======== 绘制 ========
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		long tms = (playing && timeProvider != null) ? timeProvider.currentTimeMs() : manualTimeMs;
		
		// 仅在时间窗口内绘制
		if (tms < startMs || tms > endMs) return;
		
		// The full view size is passed, and the renderer receives positions as 0–1 fractions of
		// it.
		int w = getWidth(), h = getHeight();
		
		// 计算时间基（秒）
		float t = tms / 1000f;
		
		// 透明按周期变化（暂停时取峰值）
		float alpha = playing ? StickerRenderer.alphaAt(t, p.speed, p.alphaMax) : p.alphaMax;
		
		// 组装当前帧的位置参数（用拖动位置）
		StickerParams draw = p.copy();
		// The dragged position overrides the position stored in the params.
		draw.posX = posX;
		draw.posY = posY;
		
		// === 统一渲染入口 ===
		StickerRenderer.drawSticker(canvas, draw, alpha, t, w, h, posX, posY, true);
	}
	
	// ======== 触摸 ========
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Dividing by at least 1 avoids division by zero before layout. On a width of
				// 1000, x=500 gives 0.5, and x=10 gives 0.01, which clamps to 0.04.
				posX = Math.max(0.04f, Math.min(0.96f, e.getX() / Math.max(1, getWidth())));
				posY = Math.max(0.04f, Math.min(0.96f, e.getY() / Math.max(1, getHeight())));
				// While paused, dragging follows the provider's current time so the sticker
				// matches the shown frame.
				if (timeProvider != null && !playing) {
					manualTimeMs = timeProvider.currentTimeMs();
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up and cancel are consumed; the drag has already been applied on down and move.
				return true;
		}
		return super.onTouchEvent(e);
	}
}
