/*
 * A slider with two draggable handles on a horizontal track, used to pick a sub-range of
 * [minValue, maxValue]. Handle positions are kept as fractions 0..1 and mapped to values as pos² ×
 * span + min, so values grow quadratically along the track. setValues must run before anything is
 * drawn. setDrawer and setListener must run before a drag: onTouchEvent locks the drawer while a
 * handle is held and reports the range on release.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;

/**
 * View with two range controls for choosing a value range
 * 
 */
public class RangeView extends View {
	/**
	 * BORDER is the track's inset in px on each side; TOUCH_BORDER is the half-width of the zone
	 * around a handle that grabs it.
	 */
	private static final int BORDER = 20;
	private static final int TOUCH_BORDER = 30;

	private RectF rectf = new RectF();
	private Rect bounds = new Rect();

	/**
	 * These are fractions of the track width; onTouchEvent keeps them in 0..1 with leftPos ≤
	 * rightPos.
	 */
	private float leftPos = 0, rightPos = 1;

	/**
	 * 0 means no handle is held, 1 the left handle and 2 the right handle.
	 */
	private int selectedPoint = 0;
	private Paint backPaint;
	private Paint circlePaint;
	private double minValue = Double.MIN_VALUE, maxValue = Double.MIN_VALUE;
	private int type;
	private PrefsModel prefs;
	private boolean metric;
	private Paint textPaint;

	private DrawerLayout drawer_dl;

	private RangeListener listener;

	private String field;

	public RangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(0xffaaaaaa);
		circlePaint = new Paint(backPaint);
		circlePaint.setColor(getResources().getColor(R.color.title));
		textPaint = new Paint(circlePaint);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(15);
		setFocusable(true);
		setClickable(true);
	}

	public void setValues(double minValue, double maxValue, String field, int type, PrefsModel prefs) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.field = field;
		this.type = type;
		this.prefs = prefs;
		this.metric = prefs.metric;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setValues supplies a minimum other than the unset marker.
		if (minValue == Double.MIN_VALUE) {
			return;
		}

		int w = getWidth(), h = getHeight();
		textPaint.setTextSize(h / 5f);
		rectf.set(BORDER, h / 2f - 2, w - BORDER, h / 2f + 2);
		canvas.drawRoundRect(rectf, 2, 2, backPaint);
		canvas.drawCircle(leftPos * (w - 2 * BORDER) + BORDER, h / 2, 12, circlePaint);
		canvas.drawCircle(rightPos * (w - 2 * BORDER) + BORDER, h / 2, 12, circlePaint);

		// Example: with leftPos 0.5, min 0 and max 100, the label shows 0.25 × 100 = 25.
		String text = FormatUtils.format(Math.pow(leftPos, 2) * (maxValue - minValue) + minValue, type, metric);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		float xPos = leftPos * (w - 2 * BORDER) + BORDER - 6;
		// The left label starts just left of its handle; if it would run past the right border, it
		// is moved to end there instead.
		if (bounds.width() + xPos > w - BORDER) {
			xPos -= bounds.width();
		}
		// The left label is placed above the track; the right label is placed below it.
		canvas.drawText(text, xPos, h / 2 - bounds.top - bounds.height() - 13, textPaint);

		text = FormatUtils.format(Math.pow(rightPos, 2) * (maxValue - minValue) + minValue, type, metric);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// The right label is right-aligned to its handle and clamped so it never starts left of
		// the border.
		xPos = rightPos * (w - 2 * BORDER) + BORDER - bounds.width() + 6;
		if (xPos < BORDER) {
			xPos = BORDER;
		}
		canvas.drawText(text, xPos, h / 2 - bounds.top + 13, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch x is measured from the track's start, and w is the track width, so x / w matches
		// the handle fractions.
		int w = getWidth() - 2 * BORDER;

		float x = event.getX() - BORDER;

		// A handle can be grabbed only on a down event when none is held. The left handle is
		// checked first, so it wins when both zones overlap.
		if (selectedPoint == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
			float li = leftPos * w, ri = rightPos * w;
			if (x > li - TOUCH_BORDER && x < li + TOUCH_BORDER) {
				selectedPoint = 1;
				// The drawer is locked open so its swipe gesture does not take over the drag.
				drawer_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			} else if (x > ri - TOUCH_BORDER && x < ri + TOUCH_BORDER) {
				drawer_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
				selectedPoint = 2;
			}
		}

		if (selectedPoint != 0) {
			if (MotionEvent.ACTION_MOVE == event.getAction()) {
				if (selectedPoint == 1) {
					leftPos = x / w;
				} else if (selectedPoint == 2) {
					rightPos = x / w;
				}

				leftPos = Math.min(Math.max(leftPos, 0), 1);
				rightPos = Math.min(Math.max(rightPos, 0), 1);

				// When the handles cross, they are swapped and the selection follows the finger,
				// which keeps leftPos ≤ rightPos.
				if (rightPos < leftPos) {
					float middle = rightPos;
					rightPos = leftPos;
					leftPos = middle;
					selectedPoint = 3 - selectedPoint; // the dragged handle is now the other one
				}

				invalidate();
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				selectedPoint = 0;
				drawer_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				invalidate();

				// The listener gets the same quadratic mapping that the labels show.
				listener.onRangeChange(Math.pow(leftPos, 2) * (maxValue - minValue) + minValue, Math.pow(rightPos, 2)
						* (maxValue - minValue) + minValue, field);
			}
		}
		// Returning true for every event keeps this view receiving the whole gesture.
		return true;
	}

	public void setDrawer(DrawerLayout drawer_dl) {
		this.drawer_dl = drawer_dl;
	}

	public void setListener(RangeListener listener) {
		this.listener = listener;
	}

	public interface RangeListener {
		public void onRangeChange(double minValue, double maxValue, String field);
	}
}
