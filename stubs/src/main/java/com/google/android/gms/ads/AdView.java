// Plain stand-in for Google Ads (which cannot be had here), used so the app's code can run; not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdRequest lastRequest;
	private boolean paused;
	private boolean destroyed;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(50 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}

	/**
	 * Unlike the real AdView, which throws IllegalStateException without an ad size and unit ID
	 * and fetches an ad, this only stores the request and redraws.
	 */
	public void loadAd(AdRequest request) {
		lastRequest = request;
		invalidate();
	}

	public AdRequest getLastRequest() {
		return lastRequest;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
