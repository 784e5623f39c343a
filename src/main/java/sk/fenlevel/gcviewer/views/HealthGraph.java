/*
 * Plots a time-ordered list of points as a line, with each point's time on the x axis and its
 * distance field on the y axis. setHealth stores the list, finds the value range and requests a
 * redraw; until it is called, onDraw and onTouchEvent return early. onDraw scales every point into
 * the view, then draws dashed min/max guides with labels. While a finger is down, onTouchEvent
 * turns its x position into a time, and onDraw interpolates the value and date at that time
 * between the neighbouring points.
 */
package sk.fenlevel.gcviewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.PointModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class HealthGraph extends View {
	private ArrayList<PointModel> healths;
	private int type;
	private boolean metric;
	/**
	 * Range of the distance values, recomputed by each setHealth call; diff is zero when all
	 * values are equal.
	 */
	private double minValue, maxValue, diff;
	private int size;
	private Path path;
	private Paint textPaint, strokePaint, dashedPaint, selectedPaint;
	private float textSize;
	/**
	 * Time under the finger, or Double.MIN_VALUE when nothing is selected.
	 */
	private double selectedValue = Double.MIN_VALUE;
	/**
	 * Touch position as a fraction of the view width; it also decides which side of the line the
	 * texts go.
	 */
	private float xPos;
	private double leftValue, rightValue;
	private Rect bounds = new Rect();
	private DateFormat dateFormat;
	
	public HealthGraph(Context context) {
		super(context);
		// Short date format that follows the device locale and the user's settings.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		init();
	}
	
	@SuppressLint("NewApi")
	private void init() {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(2);
		strokePaint.setColor(getResources().getColor(R.color.title));
		strokePaint.setStyle(Paint.Style.STROKE);
		
		dashedPaint = new Paint(strokePaint);
		dashedPaint.setColor(0xFF777777);
		dashedPaint.setStrokeWidth(1);
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));
		
		textPaint = new Paint(dashedPaint);
		textPaint.setPathEffect(null);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setStyle(Paint.Style.FILL);
		textSize = textPaint.getTextSize();
		
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(0xFF000000);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		
		// setLayerType exists only from Honeycomb on, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void setHealth(ArrayList<PointModel> healths, int type, boolean metric) {
		this.healths = healths;
		this.type = type;
		this.metric = metric;
		// Opposite extremes, so the first point replaces both.
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;
		size = healths.size();
		// Created once per data set; onDraw resets and rebuilds it on every pass.
		path = new Path();
		int i;
		PointModel pm;
		for (i = 0; i < size; i++) {
			pm = healths.get(i);
			if (pm.distance < minValue)
				minValue = pm.distance;
			if (pm.distance > maxValue)
				maxValue = pm.distance;
		}
		diff = maxValue - minValue;
		invalidate();
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (healths == null || healths.size() == 0) return;
		int w = getWidth();
		int h = getHeight();
		
		
		int i;
		PointModel pm;
		float x, y;
		// The x axis spans the first to the last point's time, so the list is read as sorted by
		// time.
		leftValue = healths.get(0).time;
		rightValue = healths.get(size - 1).time;
		path.reset();
		for (i = 0; i < size; i++) {
			pm = healths.get(i);
			// Example: times 0 and 100 at the ends, a point at 50 and w = 400 give x = 200.
			x = (float) ((pm.time - leftValue) / (rightValue - leftValue)) * w;
			// Example: h = 110, min 10, max 20 and value 15 give y = 5 + 100 * 0.5 = 55; the max
			// sits at y = 5 and the min at y = h - 5.
			y = 5 + (float) ((h - 10) * (diff == 0 ? 0.5 : 1 - (float) (pm.distance - minValue) / diff)); // equal values: a line in the middle
			
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		canvas.drawPath(path, strokePaint);
		
		// min max
		canvas.drawLine(0, 5, w, 5, dashedPaint);
		canvas.drawLine(0, h - 5, w, h - 5, dashedPaint);

		// A 3 px white outline is drawn first, and the same labels are then filled in grey on top,
		// so they stay readable over the line.
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(3);
		canvas.drawText(FormatUtils.format(maxValue, type, metric), 5, textSize + 5, textPaint);
		canvas.drawText(FormatUtils.format(minValue, type, metric), 5, h - 10, textPaint);
		textPaint.setColor(0xFF777777);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(FormatUtils.format(maxValue, type, metric), 5, textSize + 5, textPaint);
		canvas.drawText(FormatUtils.format(minValue, type, metric), 5, h - 10, textPaint);
		
		// selected pos
		if (selectedValue != Double.MIN_VALUE) {
			// The first point at or after the selected time, minus one, is the start of the
			// segment holding it; if no point qualifies, index stays Integer.MIN_VALUE and the
			// lookup below throws.
			int index = Integer.MIN_VALUE;
			for (i = 0; i < size; i++) {
				pm = healths.get(i);
				if (pm.time >= selectedValue) {
					index = i - 1;
					break;
				}
			}
			
			// Starts at 23 so the line stays below the max label.
			canvas.drawLine(w * xPos, 23, w * xPos, h - 5, selectedPaint);
			
			try {
				double val = healths.get(index).distance;
				if (index == size - 1) { // last point
					drawText(canvas, FormatUtils.format(val, type, metric), xPos * w, 35);
					drawText(canvas, dateFormat.format(new Date((long) healths.get(index).time)), xPos * w, 35 + textSize);
				} else {
					double nextVal = healths.get(index + 1).distance;
					// Example: points at times 100 and 200 with values 10 and 30 and a selected
					// time of 150 give percent 0.5, a value of 20 and a date of 150.
					double percent = (selectedValue - healths.get(index).time) / (healths.get(index + 1).time - healths.get(index).time);
					val = val + (nextVal - val) * percent;
					drawText(canvas, FormatUtils.format(val, type, metric), xPos * w, 35);
					long currDate = (long) (healths.get(index).time + (healths.get(index + 1).time - healths.get(index).time) * percent);
					drawText(canvas, dateFormat.format(new Date(currDate)), xPos * w, 35 + textSize);
				}
				
			} catch (IndexOutOfBoundsException e) {
				// Drawing stops here; the selection line is already drawn.
				return; // selection outside of the data range
			}
		}
	}
	
	private void drawText(Canvas canvas, String text, float x, float y) {
		// In the left half, text goes right of the line; otherwise it is measured and drawn ending
		// 5 px left of it, so it stays inside the view.
		if (xPos < 0.5f) {
			canvas.drawText(text, x + 5, y, selectedPaint);
		} else {
			selectedPaint.getTextBounds(text, 0, text.length(), bounds);
			canvas.drawText(text, x - 5 - bounds.width(), y, selectedPaint);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (healths == null || healths.size() == 0) return super.onTouchEvent(event);
		
		boolean redraw = false; // flag for redrawing canvas
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				xPos = event.getX() / (float) getWidth();
				double timeSpan = healths.get(size - 1).time - healths.get(0).time;
				// Example: width 400 and x 100 give xPos 0.25; with times from 0 to 1000, the
				// selected time is 250.
				selectedValue = healths.get(0).time + xPos * timeSpan;
				redraw = true;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				selectedValue = Double.MIN_VALUE;
				redraw = true;
				invalidate();
				break;
		}
		// Down, move, up and cancel are consumed; any other action returns false.
		return redraw;
	}
}
