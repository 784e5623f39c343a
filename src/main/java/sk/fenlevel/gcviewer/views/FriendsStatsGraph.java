package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Months;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.FriendStatsModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;

/**
 * This class renders monthly activity count graph for each category
 */
public class FriendsStatsGraph extends View {
	
	private Context context; // app context
	private PrefsModel prefs; // user settings
	private FriendStatsModel stats; // model containing friends stats data
	private DateTime startDt; // start date of the statistics
	private DateTime endDt; // end date of the statistics
	private SimpleDateFormat sdf; // abbreviated month name format
	private SparseArray<ArrayList<FriendStatsModel>> entries; // list of entries for every month
	private SparseIntArray values; // list of values for every month
	private int maxActivities = Integer.MIN_VALUE; // maximal count of activities in one month
	private int size = Integer.MIN_VALUE; // size of the months array
	
	private int selectedPos = Integer.MIN_VALUE; // currently selected month
	
	private Paint barPaint; // paint for rendering bars
	private Paint selectedPaint; // paint for text and line
	private float textSize; // height of text
	private Rect bounds = new Rect(); // rect for text measurement
	
	public FriendsStatsGraph(Context context, FriendStatsModel stats, PrefsModel prefs) {
		super(context);
		this.context = context;
		this.stats = stats;
		this.prefs = prefs;
		sdf = new SimpleDateFormat("MMM", Locale.getDefault());
		startDt = new DateTime(stats.minTime);
		endDt = new DateTime(stats.maxTime);
		entries = new SparseArray<ArrayList<FriendStatsModel>>();
		values = new SparseIntArray();
		
		ArrayList<FriendStatsModel> items;
		Iterator<Map.Entry<String, ArrayList<FriendStatsModel>>> iterator = stats.records.entrySet().iterator();
		Map.Entry<String, ArrayList<FriendStatsModel>> entry;
		int i, monthTotal, size, months;
		FriendStatsModel fsm; // current model
		DateTime currDt; // current date
		while (iterator.hasNext()) {
			entry = iterator.next();
			items = entry.getValue();
			size = items.size();
			for (i = 0; i < size; i++) {
				fsm = items.get(i);
				currDt = new DateTime(fsm.startTime);
				months = Months.monthsBetween(startDt, currDt).getMonths(); // current distance from start date in months
				
				// save range
				if (entries.get(months, null) == null)
					entries.put(months, new ArrayList<FriendStatsModel>());
				entries.get(months).add(fsm);
				
				// save values
				values.put(months, values.get(months) + fsm.activities);
				
				// save max
				monthTotal = values.get(months);
				if (monthTotal > maxActivities)
					maxActivities = monthTotal;
			}
		}
		
		init();
	}
	
	/**
	 * Initializes paints
	 */
	private void init() {
		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.FILL);
		
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(0xFF000000);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		textSize = selectedPaint.getTextSize();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) return;

		int i, total, len, j;
		
		// data
		size = entries.size() == 0 ? 0 : entries.keyAt(entries.size() - 1) + 1; // up to the last month, months without activities included
		ArrayList<FriendStatsModel> items;
		FriendStatsModel fsm;
		Date date;
		String text; // text
		
		float xStep = (float) w / (float) size;
		for (i = 0; i < size; i++) {
			total = 0;
			items = entries.get(i);
			if (items == null) items = new ArrayList<FriendStatsModel>();
			len = items.size();
			for (j = 0; j < len; j++) {
				fsm = items.get(j);
				
				barPaint.setColor(CategoryUtils.getBackgroundColorDark(fsm.category));
				canvas.drawRect(
						xStep * (float) i,
						5 + (h - 5) * (1f - (float) (fsm.activities + total) / (float) maxActivities),
						xStep * (float) (i + 1),
						5 + (h - 5) * (1f - (float) total / (float) maxActivities),
						barPaint);
				
				total += fsm.activities;
			}
			
			if (len != 0) {
				// print date
				text = sdf.format(new Date(items.get(0).startTime));
				selectedPaint.getTextBounds(text, 0, text.length(), bounds);
				canvas.drawText(text, i * xStep + 0.5f * xStep - bounds.width() / 2, h - textSize, selectedPaint);
			}
		}
		
		
		// show selected stats line
		if (selectedPos != Integer.MIN_VALUE) {
			float startX = (float) selectedPos * xStep;
			float halfStep = xStep * 0.5f;
			try {
				startX += halfStep;
				len = entries.get(selectedPos).size();
				if (len != 0)
					canvas.drawLine(startX, 23, startX, h - 5, selectedPaint);
				for (i = 0; i < len; i++) {
					fsm = entries.get(selectedPos).get(i);
					
					text = LangUtils.getString("category_" + fsm.category, context)
							+ " #" + fsm.activities
							+ " " + FormatUtils.toDistance(fsm.distance, prefs.metric)
							+ " " + FormatUtils.toDuration(fsm.duration);
					
					// in the right half of the graph the text is drawn on the left side of the line
					if (selectedPos > size / 2) {
						selectedPaint.getTextBounds(text, 0, text.length(), bounds);
						canvas.drawText(text, startX - 5 - bounds.width(), 35 + i * textSize, selectedPaint);
					} else {
						canvas.drawText(text, 5 + startX, 35 + i * textSize, selectedPaint);
					}
				}
			} catch (NullPointerException e) {} // usually when entries have no data (no activities in that month)
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// empty or nonexistent, nothing to do
		if (size == Integer.MIN_VALUE || size == 0) return super.onTouchEvent(event);
		
		boolean redraw = false; // flag for redrawing canvas
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				selectedPos = (int) (size * (event.getX() / (float) getWidth()));
				if (selectedPos == size)
					selectedPos = size - 1;
				redraw = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				selectedPos = Integer.MIN_VALUE;
				redraw = true;
				break;
		}
		if (redraw)
			invalidate();
		return redraw;
	}
}
