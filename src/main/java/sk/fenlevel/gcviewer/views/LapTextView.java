/*
 * A text view that paints a translucent horizontal bar behind its text, sized by where a lap value
 * falls between a minimum and a maximum. setLap stores the value, range and graph type and asks
 * for a redraw. onDraw draws the bar and then lets TextView draw the text over it. A lap equal to
 * the maximum or minimum gets a full-width red or green bar, and the two colours swap for the four
 * LineGraph types in the inverse test.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import sk.fenlevel.gcviewer.R;

public class LapTextView extends TextView {
	private Paint paint;
	private int type;
	/**
	 * Double.MIN_VALUE marks "no lap set"; until setLap stores another value, onDraw draws no bar.
	 */
	private double value = Double.MIN_VALUE;
	private double minValue, maxValue;
	private int defaultColor;

	public LapTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// In the layout editor a sample lap of 10 in the range 0..20 is shown, which gives a
		// half-width bar.
		if (isInEditMode()) {
			setLap(10, 0, 20, LineGraph.TYPE_DURATION);
		}
	}

	public LapTextView(Context context) {
		super(context);
		init();
		if (isInEditMode()) {
			setLap(10, 0, 20, LineGraph.TYPE_DURATION);
		}
	}
	
	private void init() {
		// The null check makes repeated calls harmless; the paint and default colour are created
		// only once.
		if (paint == null) {
			defaultColor = getResources().getColor(R.color.title);
			paint = new Paint();
			paint.setColor(defaultColor);
			paint.setAntiAlias(true);
			paint.setAlpha(60);
		}
	}

	public void setLap(double value, double minValue, double maxValue, int type) {
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.type = type;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (value != Double.MIN_VALUE) {
			float w = getWidth();
			float h = getHeight();
			// The bar covers the value's fraction of the range, across the width minus 10 px; e.g.
			// value 15, min 10, max 20, width 110 gives 100 * 0.5 = 50 px.
			float barWidth = (float)((w - 10) * (((float)value - minValue) / ((float)maxValue - minValue)));
			boolean inverse = type == LineGraph.TYPE_PACE_SHORT || type == LineGraph.TYPE_HEART_RATE 
					|| type == LineGraph.TYPE_DURATION || type == LineGraph.TYPE_HR_COST;
			
			// A lap equal to the maximum gets a full bar, red for inverse types and green
			// otherwise; the minimum gets the opposite colour. The alpha is 60 either way.
			if (value == maxValue) {
				paint.setARGB(60, inverse ? 255 : 0, inverse ? 0 : 255, 0);
				barWidth = w - 10;
			}
			else if (value == minValue) {
				paint.setARGB(60, inverse ? 0 : 255, inverse ? 255 : 0, 0);
				barWidth = w - 10;
			} else {
				// Other laps go back to the default colour, because an earlier draw may have left
				// the paint red or green.
				paint.setColor(defaultColor);
				paint.setAlpha(60);
			}
			
			canvas.drawRect(0, 0, barWidth, h, paint);
		}
		// super.onDraw runs last, so the text is drawn on top of the bar.
		super.onDraw(canvas);
	}
}
