/*
 * A horizontal progress bar. The left part, up to percent of the width, is filled with the main
 * paint and the rest with a faint grey, and a dark vertical marker sits at timeProgress percent.
 * setProgress clamps its inputs, may recolour the fill, and asks for a redraw.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import sk.fenlevel.gcviewer.R;

public class PercentGraph extends View {
	private Paint paint;
	private Paint greyPaint;
	private Paint darkGreyPaint;

	private double timeProgress;

	private double percent = 0;

	public PercentGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		if (isInEditMode()) {
			// The layout-editor preview shows a random fill, with the marker near the left edge.
			setProgress(Math.random() * 100, .5, true);
		}
	}

	private void init() {
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.title));
		paint.setAntiAlias(true);
		paint.setAlpha(60);

		greyPaint = new Paint();
		greyPaint.setColor(Color.GRAY);
		greyPaint.setAntiAlias(true);
		greyPaint.setAlpha(20);

		darkGreyPaint = new Paint(greyPaint);
		darkGreyPaint.setColor(0xff555555);
		darkGreyPaint.setAlpha(50);
		darkGreyPaint.setStrokeWidth(4);
	}

	public void setProgress(double percent, double timeProgress, boolean isActive) {
		// timeProgress is clamped to 0..100, while percent is only capped at 100 from above.
		this.timeProgress = Math.min(Math.max(timeProgress, 0), 100);
		this.percent = Math.min(percent, 100);

		// The fill turns green when it is complete, or red when it is inactive. No branch here
		// restores the title colour, so a later active call keeps green or red.
		if (isActive == false || this.percent == 100) {
			paint.setColor(this.percent == 100 ? Color.GREEN : Color.RED);
			paint.setAlpha(this.percent == 100 ? 50 : 30);
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With width 200 and percent 25, the fill covers 0..50 and the grey part covers 50..200.
		canvas.drawRect(0, 0, (float) (getWidth() * (percent / 100)), getHeight(), paint);
		canvas.drawRect((float) (getWidth() * (percent / 100)), 0, getWidth(), getHeight(), greyPaint);

		float whereShouldBe = (float) (getWidth() * (timeProgress / 100));
		// The marker is inset 3 px at the top and bottom.
		canvas.drawLine(whereShouldBe, 3, whereShouldBe, getHeight() - 3, darkGreyPaint);

		super.onDraw(canvas);
	}
}
