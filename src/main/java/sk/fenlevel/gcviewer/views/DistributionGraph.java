/*
 * Draws a 30-bar histogram of one track channel's values, taken from the activity model by channel
 * type, and overlays a second set of bars for the samples between two indexes supplied by another
 * graph. setPoints picks colours, then compute finds the value range and rebuilds both histograms,
 * while setLimits only rebuilds the overlay. Drags map touch x to values on the same min-to-max
 * scale and report the chosen value band to the area listener, and a short tap clears it. Zero
 * samples and samples equal to Double.MIN_VALUE are left out of the range and of every bin.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.IGraphAreaListener;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;

/**
 * Histogram of the values of one track channel. Dragging over it selects a value range, which is
 * passed to the area listener; setLimits shows the part of the track chosen on another graph.
 */
public class DistributionGraph extends View {

	/**
	 * Number of equal-width bars; bin indexes and the bar width both divide by it.
	 */
	private static final int BINS = 30;

	private ActivityModel am;
	private int type;
	private boolean metric;
	private double[] vals;
	private int[] bins, selBins;
	private double min, max;
	/**
	 * Sample indexes of the overlay; Integer.MIN_VALUE in left means no overlay, and a negative
	 * right end runs to the last sample.
	 */
	private int left = Integer.MIN_VALUE, right = Integer.MIN_VALUE;
	/**
	 * Value band picked by dragging; Double.MIN_VALUE in areaLow means no band is shown.
	 */
	private double areaLow = Double.MIN_VALUE, areaHigh = Double.MIN_VALUE;
	private float downX;
	/**
	 * Counts onDraw attempts to compute a channel that was not there yet; they stop after 20.
	 */
	private int retries = 0;
	private Paint barPaint, selPaint, areaPaint, textPaint;
	private IGraphAreaListener areaListener;

	public DistributionGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		selPaint = new Paint(barPaint);
		areaPaint = new Paint(barPaint);
		areaPaint.setColor(getResources().getColor(R.color.title));
		areaPaint.setAlpha(40);
		textPaint = new Paint(barPaint);
		textPaint.setColor(0xff777777);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
	}

	public void setPoints(ActivityModel am, int type, PrefsModel prefs) {
		this.am = am;
		this.type = type;
		this.metric = prefs.metric;
		// The channel's position in LineGraph's index list chooses its colours; channels not
		// listed get greys.
		int colorType = Arrays.asList(LineGraph.INDEXES).indexOf(type);
		barPaint.setColor(colorType < 0 ? 0xffcccccc : LineGraph.LIGHT_COLORS[colorType]);
		selPaint.setColor(colorType < 0 ? 0xff777777 : LineGraph.COLORS[colorType]);
		compute();
		invalidate();
	}

	public void setLimits(double minSelection, int leftSelection, int rightSelection) {
		left = leftSelection;
		right = rightSelection;
		// Clamps the overlay to the sample array: a left of -5 starts at 0, and a right past the
		// end or below zero stops at vals.length. Without samples or a left end there is no
		// overlay.
		selBins = vals == null || left == Integer.MIN_VALUE ? null : histogram(Math.max(left, 0), right < 0 ? vals.length : Math.min(right, vals.length));
		invalidate();
	}

	public void setAreaListener(IGraphAreaListener listener) {
		this.areaListener = listener;
	}

	private void compute() {
		// No model or no track yields no bins, which onDraw treats as not ready.
		vals = am == null || am.track2 == null ? null : am.track2.getByType(type);
		if (vals == null) {
			bins = null;
			return;
		}
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		for (double v : vals) {
			// Zero and Double.MIN_VALUE count as missing samples.
			if (v != 0 && v != Double.MIN_VALUE) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		// If every sample is missing, max stays below min; a 0..0 range keeps the later maths
		// finite.
		if (max < min) {
			min = max = 0;
		}
		bins = histogram(0, vals.length);
		// The overlay depends on min and max, so it is rebuilt for the stored indexes.
		setLimits(0, left, right);
	}

	private int[] histogram(int from, int to) {
		int[] res = new int[BINS];
		for (int i = from; i < to; i++) {
			double v = vals[i];
			// The bin is the value's fraction of the range times BINS, with the top value clamped
			// into the last bar: min 100, max 160 and v 130 give 0.5 · 30 = bin 15, while v 160
			// gives 30, stored in bin 29.
			if (v != 0 && v != Double.MIN_VALUE) res[Math.min((int) ((v - min) / range() * BINS), BINS - 1)]++;
		}
		return res;
	}

	private double range() {
		// A flat channel gets a range of 1 so the divisions in histogram, toValue and toX stay
		// finite.
		return max > min ? max - min : 1;
	}

	private double toValue(float x) {
		// Touches outside the view are clamped to its edges, so the value never leaves min..max.
		return min + Math.max(0, Math.min(1, x / getWidth())) * range();
	}

	private float toX(double value) {
		return (float) ((value - min) / range() * getWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bins == null && am != null && retries++ < 20) {
			// channels computed by the line graph (grade, HRV) appear a little later
			compute();
			if (bins == null) postInvalidateDelayed(500);
		}
		if (bins == null) return;
		float w = getWidth(), textH = textPaint.getTextSize(), h = getHeight() - textH - 4, barW = w / BINS;
		// Starting at 1 avoids dividing by zero; the overlay is scaled by the same maximum, so its
		// bars stay inside the full ones.
		int maxBin = 1;
		for (int b : bins) maxBin = Math.max(maxBin, b);
		for (int i = 0; i < BINS; i++) {
			// Bar heights are proportional to the tallest bin, with a one-pixel gap on each side.
			canvas.drawRect(i * barW + 1, h - h * bins[i] / maxBin, (i + 1) * barW - 1, h, barPaint);
			if (selBins != null) canvas.drawRect(i * barW + 1, h - h * selBins[i] / maxBin, (i + 1) * barW - 1, h, selPaint);
		}
		String minText = FormatUtils.format(min, type, metric), maxText = FormatUtils.format(max, type, metric);
		canvas.drawText(minText, 2, getHeight() - 2, textPaint);
		canvas.drawText(maxText, w - textPaint.measureText(maxText) - 2, getHeight() - 2, textPaint);
		if (areaLow != Double.MIN_VALUE) {
			canvas.drawRect(toX(areaLow), 0, toX(areaHigh), h, areaPaint);
			String areaText = FormatUtils.format(areaLow, type, metric) + " - " + FormatUtils.format(areaHigh, type, metric);
			canvas.drawText(areaText, (w - textPaint.measureText(areaText)) / 2, textH, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bins == null) return super.onTouchEvent(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			// Keeps the parent, such as a scrolling container, from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			areaLow = toValue(Math.min(downX, x));
			areaHigh = toValue(Math.max(downX, x));
			// Each move reports the band at once, so the listener follows the drag.
			if (areaListener != null) areaListener.showArea(areaLow, areaHigh);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A finger lifted less than 10 px from where it went down is a tap and clears the
			// band; a longer drag keeps it.
			if (Math.abs(x - downX) < 10) {
				areaLow = areaHigh = Double.MIN_VALUE;
				if (areaListener != null) areaListener.hideArea();
			}
			break;
		}
		invalidate();
		return true;
	}
}
