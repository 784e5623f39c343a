/*
 * Draws a bar chart with one bar per swim lap, taking the height from the per-lap metric chosen by
 * the type. setLaps picks that metric into valuePoints, finds its range and redraws. onDraw draws
 * bars shaded by whether each lap is active, dashed min/max guides with labels, and then either
 * rotated value labels or, while a lap is selected, its details. Touches select the lap under the
 * finger and report it to an optional listener; through select and deselect, another view can
 * drive this selection. In the layout editor, random laps are filled in for a preview.
 */
package sk.fenlevel.gcviewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.IGraphSelectionListener;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class LapGraph extends View implements IGraphSelectionListener {
	private ArrayList<SwimLapModel> laps;
	/**
	 * Parallel to laps: entry i holds lap i's chosen metric. setLaps clears and refills it.
	 */
	private ArrayList<Double> valuePoints = new ArrayList<Double>();
	private double maxValue;
	private double minValue;
	private double diffValue;
	private int lapsLength;
	private Paint fillActivePaint, fillNonActivePaint, textPaint, dashedPaint, textLimitsPaint, textVerticalPaint;
	private float textSize;
	/**
	 * barTextFormat is the format type for the rotated bar labels; it falls back to type.
	 */
	private int type, barTextFormat;
	private boolean metric;
	private PrefsModel prefs;
	private String appendix;
	private Rect bounds = new Rect();
	/**
	 * Integer.MIN_VALUE means no lap is selected.
	 */
	private int selectedItem = Integer.MIN_VALUE;
	/**
	 * Touch x as a fraction of width, clamped to 0..1; it decides the side of the detail text and
	 * is passed to the listener.
	 */
	private float selectedPer;
	private IGraphSelectionListener listener;
	private String lapName;
	
	public LapGraph(Context context) {
		super(context);
		init();
	}
	
	public LapGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressLint("NewApi")
	private void init() {
		lapName = getResources().getString(R.string.title_lap);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFF000000);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textSize = textPaint.getTextSize();
		
		fillActivePaint = new Paint(textPaint);
		fillActivePaint.setColor(getResources().getColor(R.color.title));
		// The alpha is set after setColor, because setColor replaces it; 64 of 255 is about a
		// quarter opacity.
		fillActivePaint.setAlpha(64);
		
		fillNonActivePaint = new Paint(fillActivePaint);
		fillNonActivePaint.setColor(0xFFFFAAAA);
		fillNonActivePaint.setAlpha(64);
		
		dashedPaint = new Paint();
		dashedPaint.setAntiAlias(true);
		dashedPaint.setColor(0xFF777777);
		dashedPaint.setStrokeWidth(1);
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));
		
		textLimitsPaint = new Paint(dashedPaint);
		textLimitsPaint.setPathEffect(null);
		textLimitsPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		textLimitsPaint.setStyle(Paint.Style.FILL);
		
		// A separate copy, because onDraw changes its text size to fit the bar width.
		textVerticalPaint = new Paint(textLimitsPaint);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		

		// Preview data for the layout editor: ten laps with durations between 2500 and 5000.
		// TYPE_DURATION matches no case in setLaps, so every value is Double.MIN_VALUE and all
		// bars are full height.
		if (isInEditMode()) {
			ArrayList<SwimLapModel> lps = new ArrayList<SwimLapModel>();
			SwimLapModel lm;
			for (int i = 0; i < 10; i++) {
				lm = new SwimLapModel();
				lm.duration = Math.random() * 2500 + 2500;
				lps.add(lm);
			}
			setLaps(lps, LineGraph.TYPE_DURATION, new PrefsModel(), "SWOLF", Integer.MIN_VALUE);
		}
	}
	
	public void setLaps(ArrayList<SwimLapModel> laps, int type, PrefsModel prefs, String appendix, int barTextFormat) {
		this.laps = laps;
		this.type = type;
		// Integer.MIN_VALUE means the bar labels use the graph's own type.
		this.barTextFormat = barTextFormat == Integer.MIN_VALUE ? type : barTextFormat;
		this.prefs = prefs;
		this.appendix = appendix;
		metric = prefs.metric;
		int i;
		SwimLapModel lm;
		double value;
		lapsLength = laps.size();
		valuePoints.clear();
		for (i = 0; i < lapsLength; i++) {
			lm = laps.get(i);
			// For a type matched by none of the cases below, every lap keeps this value.
			value = Double.MIN_VALUE;
			switch (type) {
				case LineGraph.TYPE_SWIM_PACE:
					value = lm.avgPace;
					break;
				case LineGraph.TYPE_SWIM_NUM_STROKES:
					value = lm.numStrokes;
					break;
				case LineGraph.TYPE_SWIM_SWOLF:
					value = lm.avgSwolf;
					break;
				case LineGraph.TYPE_SWIM_EFFICIENCY:
					value = lm.efficiency;
					break;
			}
			valuePoints.add(value);
		}
		// With no laps, the range is not computed, because Collections.min and max throw on an
		// empty collection; the previous range and drawing stay.
		if (lapsLength == 0) return;
		minValue = Collections.min(valuePoints);
		maxValue = Collections.max(valuePoints);
		diffValue = maxValue - minValue;
		invalidate();
	}
	
	protected void onDraw(Canvas canvas) {
		if (laps == null) { super.onDraw(canvas); return; }
		int i;
		SwimLapModel lm;
		double value;
		// Width of one lap's slot; each bar leaves 1 px free on both sides.
		float stepSize = (float) getWidth() / lapsLength;
		int h = getHeight();
		int w = getWidth();
		for (i = 0; i < lapsLength; i++) {
			lm = laps.get(i);
			value = valuePoints.get(i);
			// Example: h = 110, min 40, max 60 and value 50 give a top of 5 + 100 * 0.5 = 55;
			// every bar reaches down to h.
			canvas.drawRect(
					i * stepSize + 1,
					5 + (float) ((h - 10) * (1 - (diffValue == 0 ? 1 : (value - minValue) / diffValue))), // equal values: full bars
					(i + 1) * stepSize - 1,
					h,
					lm.isActive() ? fillActivePaint : fillNonActivePaint);
		}
		
		// min max
		canvas.drawLine(0, 5, w, 5, dashedPaint);
		canvas.drawLine(0, h - 5, w, h - 5, dashedPaint);
		canvas.drawText(FormatUtils.format(maxValue, type, metric) + " " + appendix, 5, textSize + 5, textLimitsPaint);
		canvas.drawText(FormatUtils.format(minValue, type, metric) + " " + appendix, 5, h - 10, textLimitsPaint);
		
		// draw values
		textVerticalPaint.setTextSize(Math.min(textLimitsPaint.getTextSize(), Math.max(stepSize - 1, 1)));
		// Labels appear only when they are larger than 6 px and no lap is selected, so they never
		// overlap the detail text.
		if (textVerticalPaint.getTextSize() > 6 && selectedItem == Integer.MIN_VALUE) {
			canvas.save();
			// After a 90 degree rotation, canvas x runs down the view and y runs to the left. Text
			// x is therefore measured along the height, ending two text sizes above the bottom,
			// and the negative y centres the text in bar i.
			canvas.rotate(90);
			String txt;
			for (i = 0; i < lapsLength; i++) {
				value = valuePoints.get(i);
				txt = FormatUtils.format(value, barTextFormat, metric);
				textVerticalPaint.getTextBounds(txt, 0, txt.length(), bounds);
				
				canvas.drawText(txt, h - bounds.width() - textLimitsPaint.getTextSize() * 2, -i * stepSize - stepSize / 2 + bounds.height() / 2f - bounds.bottom, textVerticalPaint);
			}
			canvas.restore();
		}
		
		if (selectedItem != Integer.MIN_VALUE) {

			String num, text, dist, time;
			// Centre of the selected bar.
			float xPos = (float) selectedItem * stepSize + stepSize / 2;
			canvas.drawLine(xPos, 23, xPos, h - 5, textPaint);
			num = lapName + " " + FormatUtils.toNum(selectedItem + 1);
			text = FormatUtils.format(valuePoints.get(selectedItem), type, metric) + " " + appendix;
			dist = FormatUtils.toElevation(laps.get(selectedItem).distance, true);
			time = FormatUtils.toDuration(laps.get(selectedItem).duration);
			// standard text
			if (selectedPer < 0.5) {
				canvas.drawText(num, 5 + xPos, 35, textPaint);
				canvas.drawText(text, 5 + xPos, 35 + textSize, textPaint);
				canvas.drawText(dist, 5 + xPos, 35 + textSize * 2, textPaint);
				canvas.drawText(time, 5 + xPos, 35 + textSize * 3, textPaint);
			} else {
				textPaint.getTextBounds(num, 0, num.length(), bounds);
				canvas.drawText(num, xPos - bounds.width() - 5, 35, textPaint);
				textPaint.getTextBounds(text, 0, text.length(), bounds);
				canvas.drawText(text, xPos - bounds.width() - 5, 35 + textSize, textPaint);
				textPaint.getTextBounds(dist, 0, dist.length(), bounds);
				canvas.drawText(dist, xPos - bounds.width() - 5, 35 + textSize * 2, textPaint);
				textPaint.getTextBounds(time, 0, time.length(), bounds);
				canvas.drawText(time, xPos - bounds.width() - 5, 35 + textSize * 3, textPaint);
			}

		}
		super.onDraw(canvas);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean redraw = false; // flag for redrawing canvas
		selectedPer = Math.max(Math.min(event.getX() / (float) getWidth(), 1), 0);
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// Example: 10 laps at 0.37 give lap 3; at 1.0 the result, 10, is clamped to 9.
			int position = (int) (selectedPer * lapsLength);
			position = Math.max(Math.min(position, lapsLength - 1), 0);
			selectedItem = position;
			if (listener != null)
				listener.select(selectedPer, selectedItem, this);
			redraw = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Only an existing selection is cleared and reported, so repeated up or cancel events
			// don't notify the listener again.
			if (selectedItem != Integer.MIN_VALUE) {
				selectedItem = Integer.MIN_VALUE;
				if (listener != null)
					listener.deselect(this);
				invalidate();
			}
			redraw = true;
		}
		// True for down, move, up and cancel, so the gesture is consumed; other actions return
		// false.
		return redraw;
	}
	
	public void setListener(IGraphSelectionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void select(float selectedPer, int selectedItem, View source) {
		this.selectedPer = selectedPer;
		this.selectedItem = selectedItem;
		invalidate();
	}

	@Override
	public void deselect(View source) {
		this.selectedItem = Integer.MIN_VALUE;
		invalidate();
	}
}
