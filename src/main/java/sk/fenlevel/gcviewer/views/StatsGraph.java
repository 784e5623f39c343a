/*
 * Draws a bar chart of activity statistics as an Android view. setActivities stores the inputs,
 * cancels any running ProcessTask and starts a new one. That task turns each activity into one
 * metric value, buckets the values by calendar period or one per activity, averages the rate-like
 * metrics and computes the vertical scale, then publishes bars, labels and per-category totals on
 * the UI thread. onDraw, once the view has a size, starts DrawTask to paint the bars into an
 * offscreen bitmap, and draws the axes, labels and the touch selection over it. Touches set a
 * selection fraction that is also passed to a listener, which can call showPoint and hidePoint
 * back on any StatsGraph.
 */
package sk.fenlevel.gcviewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map.Entry;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.IGraphStatsListener;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.StatsCategModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;

/**
 * NewApi lint is suppressed because init calls setLayerType only behind an SDK_INT check.
 */
@SuppressLint("NewApi")
public class StatsGraph extends View implements IGraphStatsListener {
	
	// month lengths and first-day offsets within a leap year
	private static final int[] DAYS = new int[] {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	/**
	 * Day-of-year offset of each month's first day, e.g. March 5 gives SUM_DAYS[2] + 5 - 1 = 64.
	 */
	private static final int[] SUM_DAYS = new int[] {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
	
	/**
	 * Values accepted as the group argument. DAY, WEEK and MONTH span the actual date range, the
	 * *_OF_YEAR ones fold every year onto one calendar year, YEAR gives one bar per year and NONE
	 * one bar per activity.
	 */
	public static final int GROUP_NONE = 0;
	public static final int GROUP_DAY = 1;
	public static final int GROUP_WEEK = 2;
	public static final int GROUP_MONTH = 3;
	public static final int GROUP_YEAR = 4;
	public static final int GROUP_DAY_OF_YEAR = 5;
	public static final int GROUP_WEEK_OF_YEAR = 6;
	public static final int GROUP_MONTH_OF_YEAR = 7;
	
	public static final SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
	public static String[] MONTH_NAMES;
	
	/**
	 * Lazily fills the month names once. The day is set to 1 so that setting a shorter month, such
	 * as February, from the 31st doesn't roll over into the next month.
	 */
	public static final String[] getMonths() {
		if (MONTH_NAMES == null) {
			MONTH_NAMES = new String[12];
			
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			
			for (int i = 0; i < 12; i++) {
				cal.set(Calendar.MONTH, i);
				MONTH_NAMES[i] = sdf.format(cal.getTime());
			}
		}
		
		return MONTH_NAMES;
	}
	
	private PrefsModel prefs;
	private String[] texts;
	private String[] dateTexts;
	private ArrayList<ActivityModel> activities;
	private Paint paint;
	private Paint categPaint;
	private Paint dashedPaint;
	private Paint textPaint;
	private Paint textVerticalPaint;
	private Paint selectedPaint;
	/**
	 * Float.MIN_VALUE means no selection; otherwise this is a 0..1 fraction of the plot width.
	 */
	private float selectedPer = Float.MIN_VALUE;
	private int type;
	private double minValue;
	private double maxValue;
	private Paint backPaint;
	private double[] values;
	private boolean metric;
	private Rect bounds = new Rect();
	private Rect valuesBounds = new Rect();
	/**
	 * Set true only by ProcessTask.onPostExecute and cleared by setActivities; onDraw paints
	 * nothing while it is false.
	 */
	private boolean initialized = false;
	public StatsCategModel categs;
	private int group = GROUP_MONTH;
	private ProcessTask task;
	/**
	 * Keeps DrawTask from starting more than once per data set and size; it is reset on a size
	 * change, on new data or after a failed draw.
	 */
	private boolean drawExecuted = false;
	/**
	 * Long.MIN_VALUE means no explicit range, so the grouped bounds come from the activity dates.
	 */
	private long startDate;
	private long endDate;
	/**
	 * maxValue minus the padded minValue. DrawTask divides by it, and a zero value makes every bar
	 * full height.
	 */
	private double diff;
	private boolean isLandscape;
	/**
	 * Smallest bucket value before padding, shown as the bottom axis label.
	 */
	private double origMinValue;
	/**
	 * Formatter code given to FormatUtils for the vertical per-bar labels, separate from type,
	 * which formats the other texts.
	 */
	private int textFormatter = Integer.MIN_VALUE;
	private String[] months;
	/**
	 * Left margin: 100 in landscape, otherwise 0. onDraw sets it, and DrawTask and onTouchEvent
	 * read it.
	 */
	private float xOffset;
	private float textSize;
	private IGraphStatsListener listener;
	
	/**
	 * Offscreen image of the bars made by DrawTask; it is recycled when the size or the data
	 * changes.
	 */
	private Bitmap bmp;
	private final Context context;
	
	public StatsGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bitmap matches the old dimensions, so it is dropped, and drawExecuted is reset so
		// the next onDraw renders one at the new size.
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
			drawExecuted = false;
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * categPaint and dashedPaint copy paint, so they inherit its antialiasing and stroke style.
	 * textVerticalPaint is copied before the bold typeface is set, so the vertical labels stay
	 * regular weight.
	 */
	private void init() {
		months = getMonths();
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.title));
		paint.setAlpha(64);
		
		categPaint = new Paint(paint);
		
		dashedPaint = new Paint(paint);
		dashedPaint.setColor(0xff777777);
		dashedPaint.setStrokeWidth(1);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		
		textPaint = new Paint(dashedPaint);
		textPaint.setPathEffect(null);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		textPaint.setStyle(Style.FILL);
		
		textVerticalPaint = new Paint(textPaint);
		
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		selectedPaint.setStyle(Style.FILL);
		selectedPaint.setColor(Color.BLACK);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		backPaint = new Paint();
		backPaint.setColor(0xffeeeeee);
		
		textSize = getResources().getDimensionPixelSize(R.dimen.text_6);
		
		// Forces software rendering for this view on API 11 and later, where setLayerType exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Must run before anything is drawn, and prefs must be non-null because prefs.metric is read.
	 * It clears the published state and the bitmap, then replaces any running ProcessTask; a
	 * cancelled task never publishes its results.
	 */
	public void setActivities(ArrayList<ActivityModel> activities, int type, long startDate, long endDate, int group, String category, PrefsModel prefs, boolean isLandscape, int textFormatter) {
		this.activities = activities;
		this.type = type;
		this.startDate = startDate;
		this.endDate = endDate;
		this.group = group;
		this.prefs = prefs;
		this.isLandscape = isLandscape;
		this.metric = prefs.metric;
		this.textFormatter = textFormatter;
		this.initialized = false;
		drawExecuted = false;
		
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		
		if (task != null) {
			task.cancel(true);
		}
		
		task = new ProcessTask();
		TaskUtils.startTask(task);
	}
	
	/**
	 * Runs in the background, reading the outer activities, type, group and date range. It writes
	 * minValue, maxValue, origMinValue and diff directly, but hands the arrays over only in
	 * onPostExecute.
	 */
	private class ProcessTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Double> origValues = new ArrayList<Double>();
		ArrayList<DateTime> origDates = new ArrayList<DateTime>();
		ArrayList<String> origNames = new ArrayList<String>();
		ArrayList<String> origCategs = new ArrayList<String>();
		
		/**
		 * vals holds the per-bucket sums, and nums counts the non-zero values that went into each
		 * bucket.
		 */
		double[] vals;
		int[] nums;
		String[] texts;
		String[] dateTexts;
		StatsCategModel categs;
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!initialized) {
				int size = activities.size();
				for (int i = 0; i < size; i++) {
					ActivityModel am = activities.get(i);
					
					// Each type maps one field to one value per activity. Missing
					// (Double.MIN_VALUE) or non-positive values become 0, so they add nothing and
					// are not counted for averages. TYPE_NUM adds 1, which turns the sums into
					// counts. Any other type adds nothing, leaving origValues empty.
					switch (type) {
						case LineGraph.TYPE_DISTANCE:
							origValues.add(am.distance > 0 ? am.distance : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_DURATION:
							origValues.add(am.duration > 0 ? am.duration : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_HEART_RATE:
							origValues.add(am.avgHeartRate > 0 && am.avgHeartRate != Double.MIN_VALUE ? am.avgHeartRate : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_SPEED:
							origValues.add(am.avgMovingSpeed > 0 && am.avgMovingSpeed != Double.MIN_VALUE ? am.avgMovingSpeed : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_CALORIES:
							origValues.add(am.calories > 0 ? am.calories : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_NUM:
							origValues.add(1.0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_CADENCE:
							origValues.add(am.avgCadence > 0 && am.avgCadence != Double.MIN_VALUE ? am.avgCadence : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_ELEVATION_GAIN:
							origValues.add(am.elevationGain > 0 ? am.elevationGain : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_ELEVATION_LOSS:
							origValues.add(am.elevationLoss > 0 ? am.elevationLoss : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_AVG_PACE:
							double pace = 0;
							// Pace is taken only when distance and duration are both present and
							// non-zero; otherwise it is 0.
							if (am.distance != Double.MIN_VALUE && am.duration != Double.MIN_VALUE && am.distance != 0 && am.duration != 0) {
								pace = am.getPace();
							}
							origValues.add(pace);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_HR_COST:
							origValues.add(am.getHRCost() != Double.MIN_VALUE ? am.getHRCost() : 0);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
						case LineGraph.TYPE_PACE:
							double activePace = am.avgActivePace > 0 && am.avgActivePace != Double.MIN_VALUE ? am.avgActivePace : 0; // Double.MIN_VALUE: none stored
							// Fallback divides the duration by 60 and the distance by 1000, e.g. a
							// movingDuration of 1800 and a distance of 6000 give 30 / 6 = 5.0.
							// movingDuration is preferred over duration.
							if (activePace == 0 && am.distance != Double.MIN_VALUE && am.distance != 0) {
								if (am.movingDuration != Double.MIN_VALUE) {
									activePace = am.movingDuration / 60. / (am.distance / 1000);
								} else if (am.duration != Double.MIN_VALUE) {
									activePace = am.duration / 60. / (am.distance / 1000);
								}
							}
							origValues.add(activePace);
							origDates.add(am.getBeginTime());
							origNames.add(am.name);
							origCategs.add(am.activityType);
							break;
					}
				}
				
				// Double.MIN_VALUE is the smallest positive double, so every bucket value of at
				// least zero replaces this start.
				minValue = Double.MAX_VALUE;
				maxValue = Double.MIN_VALUE;
				
				// With no values no grouping runs, vals stays null, and onDraw later skips drawing
				// because values is null.
				if (origValues.size() != 0) {
					switch (group) {
						case GROUP_DAY:
							toYearDay();
							break;
						case GROUP_WEEK:
							toYearWeek();
							break;
						case GROUP_MONTH:
							toYearMonth();
							break;
						case GROUP_YEAR:
							toYear();
							break;
						case GROUP_DAY_OF_YEAR:
							toDay();
							break;
						case GROUP_WEEK_OF_YEAR:
							toWeek();
							break;
						case GROUP_MONTH_OF_YEAR:
							toMonth();
							break;
						case GROUP_NONE:
							toNone();
							break;
					}
					
					// averaged fields are divided by the number of activities with a value in each group
					if (type == LineGraph.TYPE_SPEED || type == LineGraph.TYPE_PACE || type == LineGraph.TYPE_AVG_PACE ||
						type == LineGraph.TYPE_HEART_RATE || type == LineGraph.TYPE_CADENCE || type == LineGraph.TYPE_HR_COST) {
						// A non-zero sum needs at least one non-zero value, so nums[i] is at least
						// 1 here. Example: speeds 10, 12 and a missing 0 give 22 / 2 = 11, and the
						// empty activity doesn't dilute the average.
						for (int i = 0; i < vals.length; i++) {
							if (vals[i] != 0) {
								vals[i] /= nums[i];
								categs.divide(i, nums[i]);
							}
						}
					}
					
					for (int i = 0; i < vals.length; i++) {
						if (vals[i] < minValue) {
							minValue = vals[i];
						}
						
						if (vals[i] > maxValue) {
							maxValue = vals[i];
						}
					}
					
					// Pads the bottom so the smallest bar keeps some height. Example: min 20 and
					// max 120 give minValue 20 - 10 = 10 and diff 110. With min = max = 5 the
					// rounded values match, so minValue becomes 4 and diff 1. For non-negative
					// buckets diff ends up 0 only when every bucket is 0.
					origMinValue = minValue;
					diff = maxValue - minValue;
					minValue = minValue - diff / 10;
					if (Math.round(minValue) == Math.round(origMinValue)) {
						minValue = origMinValue - 1;
					}
					minValue = Math.max(0, minValue);
					diff = maxValue - minValue;
				}
			}
			
			return null;
		}
		
		/**
		 * Reverses the list, so bar i shows activity size-1-i. This is the only grouping that
		 * fills dateTexts, which onDraw reads only for GROUP_NONE.
		 */
		private void toNone() {
			int recordsSize = origValues.size();
			
			nums = new int[recordsSize];
			vals = new double[recordsSize];
			texts = new String[recordsSize];
			dateTexts = new String[recordsSize];
			categs = new StatsCategModel();
			
			for (int i = 0; i < recordsSize; i++) {
				int pos = recordsSize - i - 1;
				DateTime date = origDates.get(pos);
				double val = origValues.get(pos);
				
				texts[i] = origNames.get(pos);
				vals[i] = val;
				nums[i] = 1;
				categs.add(origCategs.get(pos), i, val);
				dateTexts[i] = months[date.getMonthOfYear() - 1] + " " + date.getDayOfMonth() + ", " + date.getYear();
			}
		}
		
		/**
		 * 366 fixed buckets laid out as a leap year. In non-leap years no date lands on the
		 * February 29 slot (index 59), because March 1 always maps to 60.
		 */
		private void toDay() {
			int recordsSize = origValues.size();
			
			nums = new int[366];
			vals = new double[366];
			texts = new String[366];
			categs = new StatsCategModel();
			
			int g = 0;
			
			for (int i = 0; i < 12; i++) {
				for (int j = 0; j < DAYS[i]; j++) {
					texts[g] = months[i] + " " + Integer.toString(j + 1);
					g++;
				}
			}
			
			for (int i = 0; i < recordsSize; i++) {
				double val = origValues.get(i);
				int monthStart = SUM_DAYS[origDates.get(i).getMonthOfYear() - 1];
				int index = origDates.get(i).getDayOfMonth() + monthStart - 1;
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		/**
		 * 53 buckets indexed by ISO week-of-weekyear, so early January days that belong to the
		 * previous weekyear's week 52 or 53 land at the end.
		 */
		private void toWeek() {
			int recordsSize = origValues.size();
			int size = 53;
			String weekName = getResources().getString(R.string.training_week);
			
			nums = new int[size];
			vals = new double[size];
			texts = new String[size];
			categs = new StatsCategModel();
			
			for (int i = 0; i < size; i++) {
				texts[i] = weekName + " " + (i + 1);
			}
			
			for (int i = 0; i < recordsSize; i++) {
				double val = origValues.get(i);
				int index = origDates.get(i).getWeekOfWeekyear() - 1;
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		/**
		 * 12 buckets indexed by month of year across all years.
		 */
		private void toMonth() {
			int recordsSize = origValues.size();
			int size = 12;
			
			nums = new int[size];
			vals = new double[size];
			texts = new String[size];
			categs = new StatsCategModel();
			
			for (int i = 0; i < size; i++) {
				texts[i] = months[i];
			}
			
			for (int i = 0; i < recordsSize; i++) {
				double val = origValues.get(i);
				int index = origDates.get(i).getMonthOfYear() - 1;
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		/**
		 * One bucket per year from the earliest to the latest activity inclusive, e.g. years Y to
		 * Y+2 give 3 buckets. Years with no activity are kept as zero bars.
		 */
		private void toYear() {
			DateTime minCal = Collections.min(origDates);
			DateTime maxCal = Collections.max(origDates);
			int startYear = minCal.getYear();
			int size = (maxCal.getYear() - startYear) + 1;
			int recordsSize = origValues.size();
			
			nums = new int[size];
			vals = new double[size];
			texts = new String[size];
			categs = new StatsCategModel();
			
			for (int i = 0; i < size; i++) {
				texts[i] = Integer.toString(startYear + i);
			}
			
			for (int i = 0; i < recordsSize; i++) {
				double val = origValues.get(i);
				int index = origDates.get(i).getYear() - startYear;
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + origValues.get(i);
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		/**
		 * Both bounds are cut to midnight so daysBetween counts calendar days. A range from a
		 * Monday 18:00 to a Wednesday 08:00 gives 3 buckets, and each activity's index is the
		 * whole days from the first midnight.
		 */
		private void toYearDay() {
			DateTime minCal = Collections.min(origDates);
			DateTime maxCal = Collections.max(origDates);
			
			if (startDate != Long.MIN_VALUE) {
				minCal = new DateTime(startDate);
				maxCal = new DateTime(endDate);
			}
			
			minCal = minCal.withMillisOfDay(0);
			maxCal = maxCal.withMillisOfDay(0);
			
			int days = Days.daysBetween(minCal, maxCal).getDays() + 1;
			int recordsSize = origValues.size();
			
			nums = new int[days];
			vals = new double[days];
			texts = new String[days];
			categs = new StatsCategModel();
			
			for (int i = 0; i < vals.length; i++) {
				DateTime date = minCal.plusDays(i);
				texts[i] = months[date.getMonthOfYear() - 1] + " " + date.getDayOfMonth() + ", " + date.getYear();
			}
			
			for (int i = 0; i < recordsSize; i++) {
				double val = origValues.get(i);
				int index = Days.daysBetween(minCal, origDates.get(i)).getDays();
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		private void toYearMonth() {
			DateTime minCal = Collections.min(origDates);
			DateTime maxCal = Collections.max(origDates);
			
			if (startDate != Long.MIN_VALUE) {
				minCal = new DateTime(startDate);
				maxCal = new DateTime(endDate);
			}
			
			// Widens the range to whole months. Example: the 15th of January to the 10th of March
			// becomes January 1 to March 31, so monthsBetween is 2, giving 3 buckets.
			minCal = minCal.withDayOfMonth(1).withMillisOfDay(0);
			maxCal = maxCal.withDayOfMonth(maxCal.dayOfMonth().getMaximumValue()).withMillisOfDay(0);
			
			int num = Months.monthsBetween(minCal, maxCal).getMonths();
			int startYear = minCal.getYear();
			int recordsSize = origValues.size();
			int firstMonth = minCal.getMonthOfYear() - 1;
			
			vals = new double[num + 1];
			nums = new int[num + 1];
			texts = new String[num + 1];
			categs = new StatsCategModel();
			
			for (int i = 0; i < texts.length; i++) {
				// With firstMonth 10 (November) and i = 2, the label is months[0] with startYear +
				// 1. Integer division already floors.
				texts[i] = months[(firstMonth + i) % 12] + ", " + (int) (startYear + Math.floor((i + firstMonth) / 12));
			}
			
			for (int i = 0; i < recordsSize; i++) {
				int index = Months.monthsBetween(minCal, origDates.get(i)).getMonths();
				double val = origValues.get(i);
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		private void toYearWeek() {
			DateTime minCal = Collections.min(origDates);
			DateTime maxCal = Collections.max(origDates);
			String weekName = getResources().getString(R.string.training_week);
			
			if (startDate != Long.MIN_VALUE) {
				minCal = new DateTime(startDate);
				maxCal = new DateTime(endDate);
			}
			
			// Joda day 1 is Monday, so the range runs from a Monday midnight to the last day of
			// the final week. Buckets are the whole weeks from that Monday, and labels show the
			// ISO week number and weekyear.
			minCal = minCal.withDayOfWeek(1).withMillisOfDay(0);
			maxCal = maxCal.withDayOfWeek(maxCal.dayOfWeek().getMaximumValue()).withMillisOfDay(0);
			
			int num = Weeks.weeksBetween(minCal, maxCal).getWeeks();
			int recordsSize = origValues.size();
			
			vals = new double[num + 1];
			nums = new int[num + 1];
			texts = new String[num + 1];
			categs = new StatsCategModel();
			
			for (int i = 0; i < texts.length; i++) {
				texts[i] = weekName + " " + minCal.plusWeeks(i).getWeekOfWeekyear() + ", " + minCal.plusWeeks(i).getWeekyear();
			}
			
			for (int i = 0; i < recordsSize; i++) {
				int index = Weeks.weeksBetween(minCal, origDates.get(i)).getWeeks();
				double val = origValues.get(i);
				
				nums[index] = nums[index] + (val != 0 ? 1 : 0);
				vals[index] = vals[index] + val;
				categs.add(origCategs.get(i), index, val);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so onDraw never sees half-published arrays; a cancelled task
			// leaves the previous state untouched.
			if (!isCancelled()) {
				initialized = true;
				values = vals;
				StatsGraph.this.texts = texts;
				StatsGraph.this.dateTexts = dateTexts;
				StatsGraph.this.categs = categs;
				invalidate();
				
				super.onPostExecute(result);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized || values == null) {
			super.onDraw(canvas);
			return;
		}
		
		canvas.drawColor(0xfff6f6f6);
		
		float w = getWidth();
		float h = getHeight();
		
		if (values.length != 0) {
			xOffset = 0;
			// Added to the rotated x coordinate of the vertical value labels to shift them along
			// the bar.
			float textYPos = -textPaint.getTextSize() - 10;
			
			if (isLandscape) {
				xOffset = 100;
				textYPos = -5;
			}
			
			int size = values.length;
			// Bar width, e.g. a width of 1100 in landscape (xOffset 100) with 50 buckets gives 20
			// px. Using it as the stroke width makes adjacent bars touch.
			float xStep = (w - xOffset) / size;
			
			paint.setStrokeWidth(Math.max(1, xStep));
			categPaint.setStrokeWidth(Math.max(1, xStep));
			
			// Needs a laid-out size, and until the bitmap arrives only the overlays are drawn.
			if (w != 0 && h != 0 && !drawExecuted) {
				drawExecuted = true;
				TaskUtils.startTask(new DrawTask(w, h, size, xStep));
			}
			
			if (bmp != null) {
				canvas.drawBitmap(bmp, 0, 0, null);
			}
			
			// Bottom 25 px strip behind the x labels, plus dashed top and baseline rules and short
			// center ticks.
			canvas.drawRect(0, h - 25, w, h, backPaint);
			
			canvas.drawLine(0, 5, w, 5, dashedPaint);
			canvas.drawLine(0, h - 25, w, h - 25, dashedPaint);
			canvas.drawLine(xOffset + (w - xOffset) / 2, 5, xOffset + (w - xOffset) / 2, 25, dashedPaint);
			canvas.drawLine(xOffset + (w - xOffset) / 2, h - 45, xOffset + (w - xOffset) / 2, h - 25, dashedPaint);
			
			// Each label is drawn twice, first as a white stroked outline and then as a gray fill,
			// so it stays readable over the bars.
			textPaint.setColor(Color.WHITE);
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(3);
			canvas.drawText(FormatUtils.format(maxValue, type, metric), 5, 5 + textSize, textPaint);
			canvas.drawText(FormatUtils.format(origMinValue, type, metric), 5, h - 30, textPaint);
			
			textPaint.setColor(0xff777777);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(FormatUtils.format(maxValue, type, metric), 5, 5 + textSize, textPaint);
			canvas.drawText(FormatUtils.format(origMinValue, type, metric), 5, h - 30, textPaint);
			
			String text;
			
			// Shows the first, last and middle bucket labels; the middle index is floor(length /
			// 2), e.g. 6 for 12 months.
			if (group != GROUP_NONE) {
				canvas.drawText(texts[0], xOffset + 5, h - 5, textPaint);
				
				text = texts[texts.length - 1];
				textPaint.getTextBounds( text, 0, text.length(), bounds);
				canvas.drawText(text, w - bounds.width() - 5, h - 5, textPaint);
				
				text = texts[(int) Math.floor(texts.length / 2)];
				textPaint.getTextBounds( text, 0, text.length(), bounds);
				canvas.drawText(text, xOffset + (w - xOffset) / 2 - bounds.width() / 2, h - 5, textPaint);
			}
			
			// Vertical label text is capped to the bar width and shown only when it is larger than
			// 6 px and nothing is selected.
			textVerticalPaint.setTextSize(Math.min(textPaint.getTextSize(), Math.max(xStep - 1, 1)));
			
			if (textVerticalPaint.getTextSize() > 6 && selectedPer == Float.MIN_VALUE) {
				// After rotate(90), a drawn point (a, b) appears at screen (-b, a). The first
				// coordinate therefore sets the height just above the bottom strip, and the
				// negated second one puts the text at the bar center.
				canvas.save();
				canvas.rotate(90);
				
				for (int i = 0; i < size; i++) {
					String txt = FormatUtils.format(values[i], textFormatter, metric);
					textVerticalPaint.getTextBounds(txt, 0, txt.length(), valuesBounds);
					canvas.drawText(txt, h - valuesBounds.width() - 25 + textYPos, -i * xStep - xStep / 2 + valuesBounds.height() / 2.0f - valuesBounds.bottom - xOffset,
						textVerticalPaint);
				}
				
				canvas.restore();
			}
			
			if (selectedPer != Float.MIN_VALUE) {
				// Maps the fraction to a bucket; 1.0 would give size and is clamped to size - 1,
				// and 0.5 with 12 buckets gives 6.
				int step = (int) (selectedPer * size);
				step = Math.min(step, size - 1);
				
				if (categs != null) {
					// The per-category breakdown is written opposite the selection: right-aligned
					// at the right edge when the selection is in the left half.
					HashMap<String, Double> map = categs.getByIndex(step);
					
					if (map != null) {
						int g = 0;
						float tSize = textPaint.getTextSize();
						
						for (Entry<String, Double> entry : map.entrySet()) {
							double val = entry.getValue();
							String categ = entry.getKey();
							String txt = LangUtils.getString("category_" + categ, context) + ": " + FormatUtils.format(val, type, metric);
							
							textPaint.getTextBounds( txt, 0, txt.length(), bounds);
							canvas.drawText(txt, selectedPer < 0.5 ? w - bounds.width() - 5 : 5, 25 + tSize + g * tSize, textPaint);
							g++;
						}
					}
				}
				
				// Selection marker runs down the bar center to the baseline.
				canvas.drawLine(xOffset + step * xStep + xStep / 2, 23, xOffset + step * xStep + xStep / 2, h - 25, selectedPaint);
				
				text = texts[step];
				
				// In the left half the texts go to the right of the marker; otherwise they are
				// measured and right-aligned to its left.
				if (selectedPer < 0.5) {
					canvas.drawText(text, xOffset + step * xStep + xStep / 2 + 5, 35, selectedPaint);
					canvas.drawText(FormatUtils.format(values[step], type, metric), xOffset + step * xStep + xStep / 2 + 5, 35 + textSize, selectedPaint);
					
					if (group == GROUP_NONE) {
						String dateText = dateTexts[step];
						canvas.drawText(dateText, xOffset + step * xStep + xStep / 2 + 5, 35 + textSize * 2, selectedPaint);
					}
				} else {
					selectedPaint.getTextBounds(text, 0, text.length(), bounds);
					canvas.drawText(text, xOffset + step * xStep + xStep / 2 - bounds.width() - 5, 35, selectedPaint);
					
					text = FormatUtils.format(values[step], type, metric);
					selectedPaint.getTextBounds(text, 0, text.length(), bounds);
					canvas.drawText(text, xOffset + step * xStep + xStep / 2 - bounds.width() - 5, 35 + textSize, selectedPaint);
					
					if (group == GROUP_NONE) {
						String dateText = dateTexts[step];
						selectedPaint.getTextBounds(dateText, 0, dateText.length(), bounds);
						canvas.drawText(dateText, xOffset + step * xStep + xStep / 2 - bounds.width() - 5, 35 + textSize * 2, selectedPaint);
					}
				}
			}
			
			super.onDraw(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			selectedPer = Math.max(Math.min((event.getX() - xOffset) / (getWidth() - xOffset), 1), 0);
			if (listener != null) {
				listener.showPoint(selectedPer, this);
			}
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			selectedPer = Float.MIN_VALUE;
			if (listener != null) {
				listener.hidePoint(this);
			}
			invalidate();
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * The listener is told about selections made by touching this view.
	 */
	public void setListener(IGraphStatsListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void showPoint(float percent, StatsGraph source) {
		selectedPer = percent;
		invalidate();
	}
	
	@Override
	public void hidePoint(StatsGraph source) {
		selectedPer = Float.MIN_VALUE;
		invalidate();
	}
	
	/**
	 * Renders the bars into a new bitmap off the UI thread, reading values, minValue, diff,
	 * categs, xOffset and the paints from the outer view.
	 */
	private class DrawTask extends AsyncTask<Void, Void, Void> {
		private final float w;
		private final float h;
		private final int size;
		private final float xStep;
		
		public DrawTask(float w, float h, int size, float xStep) {
			super();
			this.w = w;
			this.h = h;
			this.size = size;
			this.xStep = xStep;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Bitmap bm = Bitmap.createBitmap((int) w, (int) h, Config.ARGB_8888);
				Canvas can = new Canvas(bm);
				
				// With no range every bar is drawn full height from the top rule.
				if (diff == 0) {
					for (int i = 0; i < size; i++) {
						can.drawLine(xOffset + xStep * i + xStep / 2, 5,
								xOffset + xStep * i + xStep / 2, h, paint);
					}
				} else {
					for (int i = 0; i < size; i++) {
						// Bar top is (1 - per) * (h - 30) + 5, e.g. h 330 and per 0.5 give 155;
						// per 1 gives 5 and per 0 gives the baseline at h - 25. Bars extend to h,
						// under the bottom strip.
						float per = (float) ((values[i] - minValue) / diff);
						
						can.drawLine(xOffset + xStep * i + xStep / 2, (1.0f - per) * (h - 30) + 5,
								xOffset + xStep * i + xStep / 2, h, paint);
						
						if (categs != null) {
							HashMap<String, Double> map = categs.getByIndex(i);
							
							if (map != null) {
								double origVal = values[i];
								double total = values[i];
								
								// stack the category segments from the top of the bar downwards
								for (Entry<String, Double> entry : map.entrySet()) {
									double val = entry.getValue();
								
									categPaint.setColor(CategoryUtils.getBackgroundColorDark(entry.getKey()));
									
									// Each segment starts at total / origVal of the bar height and
									// reaches the bottom, so later segments overdraw the lower
									// part. Example: value 10 split 6 and 4 shows the first
									// category in the top 60%. The stacking order follows HashMap
									// iteration.
									can.drawLine(xOffset + xStep * i + xStep / 2, (float) ((1 - total / origVal * per) * (h - 30)) + 5,
											xOffset + xStep * i + xStep / 2, h, categPaint);
									
									total -= val;
								}
							}
						}
					}
				}
				
				// Assigned from the background thread; onPostExecute then invalidates so onDraw
				// picks it up.
				bmp = bm;
			} catch (NullPointerException e) {
				// On a NullPointerException during drawing, the bitmap is discarded and the flag
				// cleared, so the next onDraw starts another DrawTask.
				bmp = null;
				drawExecuted = false;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Triggers a redraw on the UI thread so the new bitmap is shown.
			invalidate();
			super.onPostExecute(result);
		}
		
	}
}
