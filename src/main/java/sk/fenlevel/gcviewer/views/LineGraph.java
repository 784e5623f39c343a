/*
 * Draws one data series of an activity as a filled line graph against elapsed time or distance,
 * with zone or transformer bands, lap markers, min/max/average labels, touch selection, range
 * selection, pinch zoom and panning. setPoints stores the inputs, builds the paints in init and
 * starts ComputeValuesTask, which smooths the series and works out the x-axis length and the value
 * range in the background before setting initialized. The next onDraw then starts a DrawPathTask,
 * which renders the curve into a bitmap off the UI thread and hands it back in onPostExecute;
 * later onDraw calls blit that bitmap and overlay labels. Zoom is kept as the visible fraction
 * [leftZoom, rightZoom] of the full x axis, with centre pos and width scale, and redrawAfterScale
 * drops the bitmap so it gets rebuilt. Selection, scale and area changes are pushed to, and
 * received from, other graphs through listener interfaces.
 */
package sk.fenlevel.gcviewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.IGraphAreaListener;
import sk.fenlevel.gcviewer.components.IGraphScaleListener;
import sk.fenlevel.gcviewer.components.IGraphSelectionListener;
import sk.fenlevel.gcviewer.components.MapTileProvider;
import sk.fenlevel.gcviewer.fragments.ActivityMapFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PointModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.models.ZoneModel;
import sk.fenlevel.gcviewer.transformers.BaseTransformer;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.MovingAverage;
import sk.fenlevel.gcviewer.utils.SmoothingUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;

/**
 * Graph for viewing values from ActivityModel
 *
 */
public class LineGraph extends View implements IGraphSelectionListener,
		IGraphAreaListener, ScaleGestureDetector.OnScaleGestureListener, IGraphScaleListener {
	
	//Colors for the various graphs for dark and light colors
	public static final Integer[] COLORS = { -7382782, -373427, -14660729,
		-16609521, -4579418, -14660729, -373427, -14660729, -4504902,
		-13983316, -16609521, -7382782, -373427, -6710887, -373427,
		-373427, -7382782, };

	/**
	 * Fill colours that pair index by index with COLORS; init picks the same position in both
	 * arrays from where the graph type sits in INDEXES.
	 */
	public static final Integer[] LIGHT_COLORS = { -1514275, -465692,
		-1315841, -5381710, -1657376, -1315841, -465692, -1315841,
		-1071122, -7680557, -5381710, -1514275, -465692, -5592406,
		-465692, -465692, -1514275, };
	
	/**
	 * Elevation type
	 */
	public static final int TYPE_ELEVATION = 0;
	/**
	 * heart rate type
	 */
	public static final int TYPE_HEART_RATE = 1;
	/**
	 * speed type
	 */
	public static final int TYPE_SPEED = 2;
	/**
	 * cadence type
	 */
	public static final int TYPE_CADENCE = 3;
	/**
	 * power type
	 */
	public static final int TYPE_POWER = 4;
	/**
	 * pace type
	 */
	public static final int TYPE_PACE = 5;
	/**
	 * distance type
	 */
	public static final int TYPE_DISTANCE = 6;
	/**
	 * weight type
	 */
	public static final int TYPE_WEIGHT = 7;
	/**
	 * number type
	 */
	public static final int TYPE_NUM = 8;
	/**
	 * percent type
	 */
	public static final int TYPE_PERCENT = 9;
	/**
	 * swim pace type
	 */
	public static final int TYPE_SWIM_PACE = 10;
	/**
	 * swim number of strokes type
	 */
	public static final int TYPE_SWIM_NUM_STROKES = 11;
	/**
	 * swim SWOLF type
	 */
	public static final int TYPE_SWIM_SWOLF = 12;
	/**
	 * swim efficiency type
	 */
	public static final int TYPE_SWIM_EFFICIENCY = 13;
	/**
	 * swim short pace type
	 */
	public static final int TYPE_SWIM_SHORT_PACE = 14;
	/**
	 * time duration type
	 */
	public static final int TYPE_DURATION = 15;
	/**
	 * short pace type
	 */
	public static final int TYPE_PACE_SHORT = 16;
	/**
	 * short distance type
	 */
	public static final int TYPE_DISTANCE_SHORT = 17;
	/**
	 * short speed type
	 */
	public static final int TYPE_SPEED_SHORT = 18;
	/**
	 * Heart rate zone type
	 */
	public static final int TYPE_HEART_RATE_ZONE = 19;
	/**
	 * Heart rate as percent of max type
	 */
	public static final int TYPE_HEART_RATE_PERCENT_MAX = 20;
	/**
	 * Fractional cadence type
	 */
	public static final int TYPE_FRACTIONAL_CADENCE = 21;
	/**
	 * Double cadence type
	 */
	public static final int TYPE_DOUBLE_CADENCE = 22;
	/**
	 * Total time/duration type
	 */
	public static final int TYPE_TOTAL_DURATION = 23;
	/**
	 * Total distance type
	 */
	public static final int TYPE_TOTAL_DISTANCE = 24;
	/**
	 * Latitude type
	 */
	public static final int TYPE_LAT = 25;
	/**
	 * Longitude type
	 */
	public static final int TYPE_LON = 26;
	/**
	 * Ground contact time type
	 */
	public static final int TYPE_GROUND_CONTACT_TIME = 27;
	/**
	 * Vertical oscillation type
	 */
	public static final int TYPE_VERTICAL_OSCILLATION = 28;
	/**
	 * Moving duration type
	 */
	public static final int TYPE_MOVING_DURATION = 29;
	/**
	 * Power zone type
	 */
	public static final int TYPE_POWER_ZONE = 30;
	/**
	 * Elevation grade type
	 */
	public static final int TYPE_ELEVATION_GRADE = 31;
	/**
	 * Calories burned type
	 */
	public static final int TYPE_CALORIES = 32;
	/**
	 * Height type
	 */
	public static final int TYPE_HEIGHT = 33;
	/**
	 * HRV type
	 */
	public static final int TYPE_HRV = 34;
	/**
	 * Temperature type
	 */
	public static final int TYPE_TEMPERATURE = 35;
	/**
	 * Elevation gain type
	 */
	public static final int TYPE_ELEVATION_GAIN = 36;
	/**
	 * Elevation loss type
	 */
	public static final int TYPE_ELEVATION_LOSS = 37;
	/**
	 * Average pace type
	 */
	public static final int TYPE_AVG_PACE = 38;
	/**
	 * Heart Rate Cost type
	 */
	public static final int TYPE_HR_COST = 39;
	/**
	 * Left power balance percent type
	 */
	public static final int TYPE_LEFT_POWER_PERCENT = 40;
	
	/**
	 * Graph types in the order of COLORS and LIGHT_COLORS
	 */
	public static final Integer[] INDEXES = { TYPE_ELEVATION, TYPE_HEART_RATE,
		TYPE_SPEED, TYPE_CADENCE, TYPE_POWER, TYPE_PACE, TYPE_HEART_RATE_ZONE,
		TYPE_WEIGHT, TYPE_VERTICAL_OSCILLATION, TYPE_GROUND_CONTACT_TIME,
		TYPE_DOUBLE_CADENCE, TYPE_ELEVATION_GRADE, TYPE_HRV, TYPE_TEMPERATURE,
		TYPE_HEART_RATE_PERCENT_MAX, TYPE_HEART_RATE_ZONE, TYPE_ELEVATION_GRADE};
	
	/**
	 * x type of time graph
	 */
	public static final int X_TYPE_TIME = 0;
	/**
	 * x type of distance graph
	 */
	public static final int X_TYPE_DISTANCE = 1;

	/**
	 * All built in init; onDraw also reconfigures some of them on each frame, switching textPaint
	 * between stroke and fill and recolouring zonePaint and zoneLinePaint for every transformer
	 * band.
	 */
	private Paint strokePaint, selectedPaint, circlePaint, graphTitlePaint,
			dashedPaint, fillPaint, areaPaint, areaBackPaint, textPaint,
			lapPaint, zonePaint, selectedLapPaint, zoneLinePaint, scalePaint,
			gradientPaint;
	
	/**
	 * Activity model
	 */
	private ActivityModel am;

	/**
	 * Becomes true only once ComputeValuesTask has a value range; until then onDraw draws nothing.
	 * DrawPathTask sets it back to false when the chosen x axis has no data.
	 */
	private boolean initialized = false;
	/**
	 * Prevents onDraw from starting more than one DrawPathTask for the same bitmap;
	 * redrawAfterScale clears it so the next frame renders again.
	 */
	private boolean drawExecuted = false;
	/**
	 * Scratch rectangle reused for every text measurement, so it only holds the bounds of the
	 * string measured last.
	 */
	private Rect bounds = new Rect();
	private float textSize;
	private int type, xType;
	private int darkCol;
	/**
	 * Used to format the min/max labels and the selected value; drawValOnRight formats with type
	 * instead.
	 */
	private int formatType;
	/**
	 * Path last adopted from DrawPathTask; it is reset and dropped whenever the zoom or size
	 * changes.
	 */
	private Path path;
	private PrefsModel prefs;
	private ScaleGestureDetector scaleDetector;

	private MapTileProvider.LimitsListener limitsListener;
	private IGraphSelectionListener selectionListener;
	private IGraphScaleListener scaleListener;
	/**
	 * Visible window as fractions of the full x axis, always within 0..1; a sample at cumulative x
	 * t lands at screen x = (t/timeLength - leftZoom) / (rightZoom - leftZoom) * w.
	 */
	private double leftZoom = 0.0;
	private double rightZoom = 1.0;
	/**
	 * minValue and maxValue are the smoothed extremes (widened when they are equal), and diffValue
	 * is their difference. They drive the vertical mapping y = 5 + (h - 10) * (1 - (v - minValue)
	 * / diffValue); for example, with min 100, max 200 and h 110, the value 150 maps to 5 + 100 *
	 * 0.5 = 55.
	 */
	private double diffValue;
	private double minValue;
	/**
	 * The real extremes come from the unsmoothed series and are used only as the top and bottom
	 * axis labels.
	 */
	private double realMinValue;
	private double maxValue;
	private double realMaxValue;
	private double realDiffValue;
	/**
	 * Double.MIN_VALUE acts as the "no area" marker; showArea replaces it with the band to
	 * highlight.
	 */
	private double minArea = Double.MIN_VALUE;
	private double maxArea = Double.MAX_VALUE;
	/**
	 * Centre of the visible window as a fraction of the full axis; the pan handle is drawn at pos
	 * * width.
	 */
	private double pos = 0.5;
	
	/**
	 * Cumulative x values per sample (total duration or total distance, depending on xType).
	 */
	private double[] times;
	/**
	 * Ends up as the last non-zero cumulative x value, or as the activity's duration or distance
	 * when no cumulative array exists; every x fraction is scaled by it.
	 */
	private double timeLength = 0;
	/**
	 * Width of the visible window: 1 means unzoomed, and pinching keeps it between 0.1 and 1.
	 */
	private float scale = 1.0f;
	/**
	 * Drawn as a dashed reference line only when the view is unzoomed; Double.MIN_VALUE hides it.
	 */
	private double defaultAvg;
	/**
	 * Min, max and average of the on-screen samples, copied from the last adopted DrawPathTask;
	 * Double.MIN_VALUE means they have not been computed yet.
	 */
	private double zoomMin = Double.MIN_VALUE;
	private double zoomMax = Double.MIN_VALUE;
	private double zoomAvg = Double.MIN_VALUE;
	private String graphTitle;
	/**
	 * When present, samples are drawn as dots coloured per value range and the area fill is
	 * skipped.
	 */
	private RangeModel ranges;
	private double[] distances;
	private  ArrayList<Double> timePoints = new ArrayList<Double>();
	private ArrayList<ZoneModel> zones;
	/**
	 * Moving-average window size; init replaces it with the value SmoothingUtils derives from type
	 * and prefs.
	 */
	private int smoothing = 5;
	private BaseTransformer transformer;
	/**
	 * Index into the lap list of the shaded lap, or -1 for none.
	 */
	private int selectedLap=-1;
	private Bitmap bmp;
	/**
	 * Latest started draw task; onPostExecute adopts results only from the task that still equals
	 * this field.
	 */
	private DrawPathTask drawTask;
	private ArrayList<PointModel> track = new ArrayList<PointModel>();
	
	private ActivityMapFragment.IMapPointListener mapListener;
	private boolean metric;
	/**
	 * selectedPer is the selected position as a fraction of the full axis, and selectedItem is the
	 * matching sample index; MIN_VALUE in either means nothing is selected.
	 */
	private float selectedPer = Float.MIN_VALUE;
	private int selectedItem = Integer.MIN_VALUE;
	/**
	 * Enables the double-tap-and-drag range selection in onTouchEvent.
	 */
	private boolean inSelectionMode = false;
	/**
	 * A second ACTION_DOWN within 350 ms of lastClick sets inDoubleClick and starts a range
	 * selection.
	 */
	private long lastClick = 0;
	private boolean inDoubleClick = false;
	/**
	 * Range selection bounds as fractions of the full axis; Float.MIN_VALUE means no range.
	 */
	private float leftSelection = Float.MIN_VALUE, rightSelection = Float.MIN_VALUE;
	/**
	 * True while a drag that started on the pan handle is moving the zoom window.
	 */
	private boolean isPanning = false;
	
	/**
	 * Constructor
	 * @param context Activity context
	 */
	public LineGraph(Context context) {
		super(context);
		// onTouchEvent feeds every touch to this detector when touch is enabled, so both
		// constructors must create it.
		scaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	/**
	 * Constructor
	 * @param context Activity context
	 * @param attrs XML attributes
	 */
	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	/**
	 * Initialize all paints for this type
	 */
	@SuppressLint("NewApi")
	private void init() {
		// Position of the type in INDEXES selects the stroke and fill colours. For example,
		// TYPE_SPEED sits at position 2, so the graph uses COLORS[2] and LIGHT_COLORS[2]. Types
		// listed twice resolve to their first position.
		int colorType = Arrays.asList(INDEXES).indexOf(type);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(1);
		strokePaint.setColor(COLORS[colorType]);
		strokePaint.setStyle(Paint.Style.STROKE);

		// Copies strokePaint so that outline and fill share anti-aliasing, then switches to fill
		// style with the lighter colour.
		fillPaint = new Paint(strokePaint);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(LIGHT_COLORS[colorType]);

		lapPaint = new Paint(strokePaint);
		lapPaint.setColor(0x55aaaa00);
		lapPaint.setStrokeWidth(1);

		dashedPaint = new Paint(strokePaint);
		dashedPaint.setColor(0xff777777);
		dashedPaint.setStrokeWidth(1);
		// Dash of 5 px on and 5 px off, used for the frame and the reference value lines.
		dashedPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

		textPaint = new Paint(dashedPaint);
		textPaint.setPathEffect(null);
		textPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.text_6));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setStyle(Paint.Style.FILL);
		// Cached because onDraw uses it as the line height for stacked labels and as the
		// half-width of the pan handle.
		textSize = textPaint.getTextSize();

		graphTitlePaint = new Paint(textPaint);
		graphTitlePaint.setAlpha(128);
		graphTitlePaint.setTextAlign(Paint.Align.CENTER);

		areaBackPaint = new Paint(fillPaint);
		areaBackPaint.setColor(getResources().getColor(R.color.title));
		areaBackPaint.setAlpha(40);

		areaPaint = new Paint(areaBackPaint);
		areaPaint.setColor(0xff444444);

		// MULTIPLY darkens whatever lies under the highlighted area band, which onDraw draws a
		// second time over the graph bitmap.
		areaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		areaPaint.setAlpha(60);

		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.text_6));
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(0xff000000);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		zonePaint = new Paint(selectedPaint);
		zoneLinePaint = new Paint(selectedPaint);
		zoneLinePaint.setStyle(Paint.Style.STROKE);
		zoneLinePaint.setStrokeWidth(2);

		scalePaint = new Paint();
		scalePaint.setAntiAlias(true);
		scalePaint.setColor(getResources().getColor(R.color.title));
		scalePaint.setTextSize(textSize);

		gradientPaint = new Paint();
		// The zone and transformer gradients are blended with LIGHTEN onto what is already drawn;
		// the software layer is requested only on API levels that have layer types.
		gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Depends on prefs, which is why setPoints assigns prefs before calling init.
		smoothing = SmoothingUtils.getSmoothing(type, prefs);

		// One translucent tint is used for heart rate and another for every other type, for the
		// zone bands, labels and lines.
		darkCol = type == TYPE_HEART_RATE ? 0x33ff0000 : 0x33ba1fa6;
		zonePaint.setColor(darkCol);
		zoneLinePaint.setColor(darkCol);
		zoneLinePaint.setAlpha(16);

		selectedLapPaint = new Paint();
		selectedLapPaint.setColor(0x1100ff00);
	}

	/**
	 * Receive activity model, for type, xType, touchEnabled, prefs and defaultAvg
	 * @param am Activity model
	 * @param type type of values to display
	 * @param xType type of x axis (time or distance)
	 * @param touchEnabled should touch events be processed
	 * @param prefs preferences for this view
	 * @param defaultAvg default average value    
	 */
	public void setPoints(ActivityModel am, int type, int xType,
			boolean touchEnabled, PrefsModel prefs, double defaultAvg) {

		// Formats values with the graph's own type when no separate format type is given.
		setPoints(am, type, xType, touchEnabled, prefs, type, defaultAvg);
	}

	/**
	 * Receive activity model, for type, xType, touchEnabled, prefs and formatType
	 * @param am Activity model
	 * @param type type of values to display
	 * @param xType type of x axis (time or distance)
	 * @param touchEnabled should touch events be processed
	 * @param prefs preferences for this view
	 * @param formatType format type for number display (if different)   
	 * @param avg default average value
	 */
	public void setPoints(ActivityModel am, int type, int xType,
			boolean touchEnabled, PrefsModel prefs, int formatType, double avg) {

		this.am = am;
		this.type = type;
		this.xType = xType;
		this.touchEnabled = touchEnabled;
		this.prefs = prefs;
		this.formatType = formatType;
		metric = prefs.metric;
		defaultAvg = avg;

		// init must run after the fields above are set, because it reads type and prefs.
		init();

		// Values are computed in the background; onDraw shows nothing until this task sets
		// initialized.
		TaskUtils.startTask(new ComputeValuesTask());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The cached bitmap was drawn at the old size, so it is discarded and the next onDraw
		// renders a new one.
		redrawAfterScale();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized) {
			super.onDraw(canvas);
			return;
		}
		float w = getWidth();
		float h = getHeight();
		int totalDist;

		// Starts at most one render per bitmap, and only once the view has a size, because a
		// bitmap cannot be created with a zero dimension.
		if (w != 0 && h != 0 && !drawExecuted) {
			drawExecuted = true;
			drawTask = new DrawPathTask(w, h);
			TaskUtils.startTask(drawTask);
		}

		// Maps the full-axis selection fractions into the visible window; for example, with a
		// window of [0.2, 0.6], a bound of 0.4 lands at w * 0.5.
		if (leftSelection != Integer.MIN_VALUE) {
			canvas.drawRect((float) (w
					* ((leftSelection - leftZoom) / (rightZoom - leftZoom))), 5,
					(float) (w * ((rightSelection - leftZoom) / (rightZoom - leftZoom))), h,
					areaBackPaint);
		}

		// First pass of the area band, drawn under the graph bitmap; the MULTIPLY pass further
		// down darkens the curve inside it.
		if (minArea != Double.MIN_VALUE) {
			canvas.drawRect(0, 5 + (float) ((h - 10)
					* (1 - (float) (maxArea - minValue) / diffValue)),
					w,
					5 + (float) ((h - 10)
							* (1 - (float) (minArea - minValue) / diffValue)),
					areaBackPaint);
		}

		float minSide = textSize;
		// While zoomed, a 4 px bar shows the visible window against the full width, and a square
		// handle of side 2 * textSize centred at pos is the spot onTouchEvent tests to start
		// panning.
		if (scale != 1.0f) {
			canvas.drawRect((float) ((pos - scale / 2.0f) * w), 0,
					(float) ((pos + scale / 2.0f) * w), 4, scalePaint);
			// pan handle
			canvas.drawRect((float) (pos * w - minSide), 0, (float) (pos * w
					+ minSide), minSide * 2.0f, scalePaint);
		}

		// The bitmap goes on top of the background bands, while zones, laps and labels below are
		// drawn over it.
		if (bmp != null) {
			canvas.drawBitmap(bmp, 0, 0, null);
		}

		// Edge labels show the absolute x value at each end of the window, (pos ± scale/2) *
		// timeLength; for example, pos 0.5, scale 0.2 and timeLength 3600 s give 1440 s and 2160
		// s.
		if (scale != 1.0f) {
			// zoom range labels
            String zoomText = FormatUtils.format((pos - scale / 2.0f) * timeLength,
                    xType == X_TYPE_DISTANCE ? TYPE_DISTANCE : TYPE_DURATION,
                    metric);
			scalePaint.getTextBounds(zoomText, 0, zoomText.length(), bounds);
			canvas.drawText(zoomText,
					(float) (pos * w - minSide - 5 - bounds.width()), textSize,
					scalePaint);

            zoomText = FormatUtils.format((pos + scale / 2.0f) * timeLength,
                    xType == X_TYPE_DISTANCE ? TYPE_DISTANCE : TYPE_DURATION,
                    metric);
			scalePaint.getTextBounds(zoomText, 0, zoomText.length(), bounds);
			canvas.drawText(zoomText, (float) (pos * w + minSide + 5), textSize,
					scalePaint);
		}

		// The colours are reset on every frame because the transformer loop below recolours the
		// same paints.
		if (zones != null) {
			zonePaint.setColor(darkCol);
			zoneLinePaint.setColor(darkCol);
			zoneLinePaint.setAlpha(16);
			int size = zones.size();
			for (int i = 0; i < size; i++) {
				ZoneModel zm = zones.get(i);
				// Each zone gets a vertical gradient from transparent at its floor to the tint at
				// its ceiling, a "Zone n" label at the right end of the floor, and a faint line
				// along the floor.
				gradientPaint.setShader(new LinearGradient(0, 5 + (float) ((h - 10)
						* (1 - (float) (zm.floor - minValue) / diffValue)), 0, 5 + (float) ((h - 10)
						* (1 - (float) (zm.ceiling - minValue) / diffValue)), 0x00ffffff, darkCol, Shader.TileMode.CLAMP));
				canvas.drawRect(0, 5 + (float) ((h - 10)
								* (1 - (float) (zm.floor - minValue) / diffValue)), w, 5 + (float) ((h - 10)
								* (1 - (float) (zm.ceiling - minValue) / diffValue)),
						gradientPaint);
				String zoneText = "Zone " + zm.pos;
				zonePaint.getTextBounds(zoneText, 0, zoneText.length(), bounds);
				canvas.drawText(zoneText, w - bounds.width() - 5, (float) ((h - 10)
									* (1 - (float) (zm.floor - minValue) / diffValue)),
						zonePaint);
				canvas.drawLine(
						0,
						5 + (float) ((h - 10)
								* (1 - (float) (zm.floor - minValue) / diffValue)),
						w,
						5 + (float) ((h - 10)
								* (1 - (float) (zm.floor - minValue) / diffValue)),
						zoneLinePaint);
			}
		}

		// Draws a band between each pair of consecutive transformer values, so n values give n - 1
		// bands, each coloured and labelled by its lower value.
		if (transformer != null) {

			int size = transformer.getSize();
			for (int i = 0; i < size - 1; i++) {
				double currVal = transformer.getValueByIndex(i);
				double nextVal = transformer.getValueByIndex(i+1);
				gradientPaint.setShader(new LinearGradient(0, 5 + (float) ((h - 10)
						* (1 - (float) (currVal - minValue) / diffValue)), 0, 5 + (float) ((h - 10)
						* (1 - (float) (nextVal - minValue) / diffValue)), 0x00ffffff, transformer.getColor(currVal), Shader.TileMode.CLAMP));
				canvas.drawRect(0, 5 + (float) ((h - 10)
								* (1 - (float) (currVal - minValue) / diffValue)), w, 5 + (float) ((h - 10)
								* (1 - (float) (nextVal - minValue) / diffValue)),
						gradientPaint);
				String zoneText = transformer.getText(currVal);
				zonePaint.getTextBounds(zoneText, 0, zoneText.length(), bounds);
				zonePaint.setColor(transformer.getColor(currVal));
				zoneLinePaint.setColor(transformer.getColor(currVal));
				zoneLinePaint.setAlpha(16);
				canvas.drawText(zoneText, w - bounds.width() - 5, (float) ((h - 10)
								* (1 - (float) (currVal - minValue) / diffValue)),
						zonePaint);
				canvas.drawLine(
						0,
						5 + (float) ((h - 10)
								* (1 - (float) (currVal - minValue) / diffValue)),
						w,
						5 + (float) ((h - 10)
								* (1 - (float) (currVal - minValue) / diffValue)),
						zoneLinePaint);
			}
		}

		if (minArea != Double.MIN_VALUE) {
			canvas.drawRect(0, 5 + (float) ((h - 10)
					* (1 - (float) (maxArea - minValue) / diffValue)),
					w,
					5 + (float) ((h - 10)
							* (1 - (float) (minArea - minValue) / diffValue)),
					areaPaint);
		}

		// Lap boundaries use the same mapping as samples: x = total/timeLength * w * zoomDiff - w
		// * leftZoom * zoomDiff. For example, with timeLength 1000, w 400 and window [0.25, 0.75],
		// zoomDiff is 2 and a boundary at 500 lands at 0.5 * 400 * 2 - 200 = 200.
		totalDist = 0;

		double zoomDiff = 1.0 / (rightZoom - leftZoom);
		double leftOffset = 0.0;
		float prevXPos = 0.0f;
		if (leftZoom != 0.0) {
			leftOffset = leftZoom * zoomDiff;
		}
		for (int i = 0; i < am.laps.size(); i++) {
			LapModel lm = am.laps.get(i);
			// The running total is cast to int after each lap is added, so fractional lap lengths
			// are truncated cumulatively.
			totalDist = (int) ((xType == X_TYPE_TIME ? lm.totalTime
					: lm.distance) + totalDist);
			float xPos = (float) (totalDist / timeLength * w * zoomDiff - w
					* leftOffset);
			// The selected lap is shaded between the previous boundary and its own.
			if (i == selectedLap) {
				canvas.drawRect(prevXPos, 0, xPos, h, selectedLapPaint);
			}
			canvas.drawLine(xPos, 5, xPos, h, lapPaint);
			prevXPos = xPos;
		}

		// frame
		canvas.drawLine(0, 5, w, 5, dashedPaint);
		// Frame lines at y 5 and h - 5 match the 5 px vertical margin used by the value mapping.
		canvas.drawLine(0, h - 5, w, h - 5, dashedPaint);

		// Each label is drawn twice, first as a thick white stroke and then as grey fill, giving
		// outlined text that stays readable over the curve.
		textPaint.setColor(0xffffffff);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(3);
		canvas.drawText(FormatUtils.format(realMaxValue, formatType, metric), 5, textSize + 5, textPaint);
		canvas.drawText(FormatUtils.format(realMinValue, formatType, metric), 5, h - 10, textPaint);

		textPaint.setColor(0xff777777);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(FormatUtils.format(realMaxValue, formatType, metric), 5, textSize + 5, textPaint);
		canvas.drawText(FormatUtils.format(realMinValue, formatType, metric), 5, h - 10, textPaint);

		// While zoomed with statistics available, the visible min, max and average are marked;
		// unzoomed, only the default average is marked.
		if (zoomAvg != Double.MIN_VALUE && scale != 1.0f) {
			drawValOnRight(zoomMin, w, h, canvas);

			drawValOnRight(zoomMax, w, h, canvas);

			drawValOnRight(zoomAvg, w, h, canvas);
		} else if (defaultAvg != Double.MIN_VALUE
				&& scale == 1.0f) {
			drawValOnRight(defaultAvg, w, h, canvas);
		}

		// draw selection
		double vals[] = am.track2.getByType(TYPE_TOTAL_DURATION);
		if (selectedItem != Integer.MIN_VALUE && vals != null && selectedItem < vals.length) {
			float xPos = (float) (w * ((selectedPer - leftZoom) / (rightZoom - leftZoom)));
			canvas.drawLine(xPos, 23, xPos, h - 5, selectedPaint);

            String time = FormatUtils.toDuration(vals[selectedItem]);
            String text = FormatUtils.format(am.track2.getByType(type)[selectedItem],
					formatType,
					metric);
			String dist = "";
			// A distance label is shown only when a total-distance series exists and the selection
			// is not the last sample; otherwise the line stays empty.
			if (vals != null && am.track2.hasType(TYPE_TOTAL_DISTANCE) && vals.length - 1 > selectedItem) {
                dist = FormatUtils.toDistance(am.track2.getByType(TYPE_TOTAL_DISTANCE)[selectedItem],
                        metric);
			}
			// Labels sit to the right of the marker in the left half of the window and to its left
			// in the right half, so they stay on screen.
			if ((selectedPer - leftZoom) / (rightZoom - leftZoom) < 0.5) {
				canvas.drawText(time, 5 + xPos, 35, selectedPaint);

				canvas.drawText(dist, 5 + xPos, 35 + textSize, selectedPaint);

				canvas.drawText(text, 5 + xPos, 35 + textSize * 2, selectedPaint);
			} else {
				selectedPaint.getTextBounds(time, 0, time.length(), bounds);
				canvas.drawText(time, xPos - bounds.width() - 5, 35, selectedPaint);

				selectedPaint.getTextBounds(dist, 0, dist.length(), bounds);
				canvas.drawText(dist, xPos - bounds.width() - 5, 35 + textSize, selectedPaint);

				selectedPaint.getTextBounds(text, 0, text.length(), bounds);
				canvas.drawText(text, xPos - bounds.width() - 5, 35 + textSize * 2, selectedPaint);
			}
		}

		// The title shows only when nothing is selected and the view is unzoomed, where it would
		// not collide with other labels.
		if (graphTitle != null && selectedItem == Integer.MIN_VALUE && scale == 1.0f) {
			canvas.drawText(graphTitle, w / 2.0f, h - 10, graphTitlePaint);
		}

		super.onDraw(canvas);
	}

	/**
	 * Draws a right-aligned label at the height of val, vertically centred by half the text
	 * height, and a dashed line from the left edge to 5 px before the label. maxValue - minValue
	 * here equals diffValue.
	 */
	private void drawValOnRight(double val, float w, float h, Canvas canvas) {
		String zoomVal = FormatUtils.format(val, type, metric);
		textPaint.getTextBounds(zoomVal, 0, zoomVal.length(), bounds);
		float zoomW = bounds.width();
		canvas.drawText(
				zoomVal,
				w - 5 - zoomW,
				(float) ((1 - (val - minValue) / (maxValue - minValue)) * (h - 10))
						+ bounds.height() / 2, textPaint);

		canvas.drawLine(5, 5 + (float) ((1 - (val - minValue) / (maxValue - minValue))
								* (h - 10)),
						w - 5 - zoomW - 5,
						5 + (float) ((1 - (val - minValue) / (maxValue - minValue))
								* (h - 10)), dashedPaint);

	}

	/**
	 * When false, events fall through to the default View handling and none of the selection or
	 * zoom logic runs.
	 */
	private boolean touchEnabled;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = false;

		if (!touchEnabled) {
			processed = super.onTouchEvent(event);
		} else {
			// The scale detector sees every event first; while a pinch is in progress the
			// selection is cleared and no other gesture is handled.
			scaleDetector.onTouchEvent(event);
			if (scaleDetector.isInProgress()) {
				selectedPer = Float.MIN_VALUE;
				selectedItem = Integer.MIN_VALUE;
				invalidate();
				processed = true;
			} else  {

				// Panning starts only on an ACTION_DOWN inside the handle: within textSize
				// horizontally of pos * width and above 2 * textSize vertically.
				if (!isPanning && event.getAction() == MotionEvent.ACTION_DOWN) {
					float minSide = textSize;
					if (Math.abs(event.getX() - pos * getWidth()) < minSide
							&& event.getY() < 2.0f * minSide) {
						isPanning = true;
					}
				}

				if (isPanning) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						selectedItem = Integer.MIN_VALUE;
						selectedPer = Float.MIN_VALUE;
						// pos is clamped so the window stays inside [0, 1]; for example, with
						// scale 0.4 and a finger at 10% of the width, pos becomes 0.2 and the
						// window becomes [0, 0.4].
						pos = event.getX() / getWidth();
						if (pos - scale / 2.0f < 0.0f) {
							pos = scale / 2.0f;
						}
						if (pos > 1.0f - scale / 2.0f) {
							pos = 1.0f - scale / 2.0f;
						}
						leftZoom = pos - scale / 2.0f;
						rightZoom = pos + scale / 2.0f;
						invalidate();
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// During the drag only invalidate runs, so the old bitmap stays on screen;
						// peers are told and the bitmap is rebuilt only on release.
						isPanning = false;

						if (scaleListener != null) {
							scaleListener.setScale(scale, leftZoom,
									rightZoom, pos, this);
						}

						redrawAfterScale();
						invalidate();
						return true;
					}
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					// Touch x is clamped to the view width and mapped into the window; for
					// example, with a window of [0.2, 0.6] and a touch at 75% of the width, the
					// fraction is 0.5.
					selectedPer = (float) (Math.max(
							Math.min(event.getX() / getWidth(), 1), 0)
							* (rightZoom - leftZoom) + leftZoom);

					// Picks the first sample whose cumulative x reaches the touched value; if none
					// does, selectedItem keeps its previous value.
					double realTime = selectedPer * timeLength;
					double[] compareArr = am.track2.getByType(xType == X_TYPE_TIME ? TYPE_TOTAL_DURATION : TYPE_TOTAL_DISTANCE);
					int size = compareArr.length;
					for (int i = 0; i < size; i++) {
						if (compareArr[i] >= realTime) {
							selectedItem = i;
							break;
						}
					}
					if (selectionListener != null)
						selectionListener.select(selectedPer, selectedItem, this);
					if (mapListener != null)
						mapListener.showPoint(selectedItem);
					invalidate();
					processed = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					selectedPer = Float.MIN_VALUE;
					selectedItem = Integer.MIN_VALUE;

					if (selectionListener != null)
						selectionListener.deselect(this);
					invalidate();
					processed = true;
				}

				// A second down within 350 ms starts a range at the touch point; a slower down
				// clears the range and, if a range selection was active, sends MIN_VALUE markers
				// so the limits listener drops its limits.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (System.currentTimeMillis() - lastClick < 350) {
						inDoubleClick = true;
						leftSelection = rightSelection = 
								(float) (Math.max(
									Math.min(event.getX() / getWidth(), 1), 0)
									* (rightZoom - leftZoom) + leftZoom);
					} else {
						rightSelection = leftSelection = Float.MIN_VALUE;
	
						if (inDoubleClick) {
							if (limitsListener != null) {
								limitsListener.selectLimits(Double.MIN_VALUE,
										Double.MIN_VALUE, Integer.MIN_VALUE,
										Integer.MIN_VALUE);
							}
						}
						inDoubleClick = false;
					}
	
					lastClick = System.currentTimeMillis();
				}
	
				// The dragged range only ever grows outward from the double-tap point.
				if (inSelectionMode) {
					if (inDoubleClick && event.getAction() == MotionEvent.ACTION_MOVE) {
						float pos = (float) (Math.max(Math.min(event.getX() / getWidth(), 1), 0)
								* (rightZoom - leftZoom) + leftZoom);
						if (pos < leftSelection) {
							leftSelection = pos;
						}
						if (pos > rightSelection) {
							rightSelection = pos;
						}
						processed = true;
					}
					if (inDoubleClick && event.getAction() == MotionEvent.ACTION_UP) {
						if (limitsListener != null) {
	
							// On release, the range is turned into sample indices: leftPosition is
							// the sample before the first one past the left bound, and
							// rightPosition is the one before the first past the right bound. For
							// example, with times 0, 10, 20, 30 and bounds 12 and 25, this gives 1
							// and 2, so only index 1 is scanned for min and max.
							double[] totalTimePoints = am.track2.getByType(xType == X_TYPE_TIME ? TYPE_TOTAL_DURATION : TYPE_TOTAL_DISTANCE);
	
							int leftPosition = Integer.MAX_VALUE;
							int rightPosition = Integer.MIN_VALUE;
							double minSelection = Double.MAX_VALUE;
							double maxSelection = -Double.MAX_VALUE;
	
							double realTimeLeft = leftSelection * timeLength;
							double realTimeRight = rightSelection * timeLength;
	
							int size = totalTimePoints.length;
							for (int i = 0; i < size; i++) {
								if (leftPosition == Integer.MAX_VALUE
										&& totalTimePoints[i] > realTimeLeft) {
									leftPosition = Math.max(i - 1, 0);
								}
								if (rightPosition == Integer.MIN_VALUE
										&& totalTimePoints[i] > realTimeRight) {
									rightPosition = i - 1;
								}
							}
							if (rightPosition == Integer.MIN_VALUE) {
								rightPosition = size; // no sample past the right limit: up to the last one
							}
	
							double[] vals = am.track2.getByType(type);
							for (int i = leftPosition; i < rightPosition; i++) {
								double val = vals[i];
								if (val < minSelection) {
									minSelection = val;
								}
								if (val > maxSelection) {
									maxSelection = val;
								}
							}
							limitsListener.selectLimits(minSelection, maxSelection,
									leftPosition, rightPosition);
							invalidate();
						}
					}
				}
			}
		}

		return processed;
	}

	/**
	 * Should handle touch events
	 * @param b wanted value   
	 */
	public void setTouchEnabled(boolean b) {
		touchEnabled = b;
	}

	@Override
	public void select(float selectedPer, int selectedItem, View source) {
		this.selectedPer = selectedPer;
		this.selectedItem = selectedItem;
		invalidate();
	}

	@Override
	public void deselect(View source) {
		this.selectedPer = Float.MIN_VALUE;
		this.selectedItem = Integer.MIN_VALUE;
		invalidate();
	}

	/**
	 * Save selection listener
	 * @param listener Graph selection listener   
	 */
	public void setSelectionListener(IGraphSelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Save scale listener
	 * @param listener Graph scale listener   
	 */
	public void setScaleListener(IGraphScaleListener listener) {
		this.scaleListener = listener;
	}

	/**
	 * Save limits listener
	 * @param listener Graph limits listener   
	 */
	public void setLimitsListener(MapTileProvider.LimitsListener listener) {
		this.limitsListener = listener;
	}

	/**
	 * Save map point listener
	 * @param listener Graph point listener   
	 */
	public void setMapPointListener(ActivityMapFragment.IMapPointListener listener) {
		this.mapListener = listener;
	}

	@Override
	public void showArea(double min, double max) {
		minArea = min;
		maxArea = max;
		invalidate();
	}

	@Override
	public void hideArea() {
		minArea = Double.MIN_VALUE;
		maxArea = Double.MIN_VALUE;
		invalidate();
	}

	/**
	 * Sets selection mode to true
	 */
	public void setInSelectionMode() {
		inSelectionMode = true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		scale /= scaleDetector.getScaleFactor();

		scale = Math.max(0.1f, Math.min(scale, 1.0f));

		invalidate();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Centres the new window on pos and shifts it to fit inside [0, 1]; for example, pos 0.9
		// and scale 0.4 give [0.7, 1.1], which becomes [0.6, 1.0] with pos 0.8.
		leftZoom = pos - scale / 2.0f;
		if (leftZoom < 0) {
			leftZoom = 0;
		}
		rightZoom = leftZoom + scale;
		if (rightZoom > 1.0) {
			rightZoom = 1.0;
			leftZoom = 1.0f - scale;
		}
		pos = (rightZoom + leftZoom) / 2.0;
		if (scaleListener != null) {
			scaleListener.setScale(scale, leftZoom, rightZoom, pos, this);
		}
		redrawAfterScale();
		invalidate();
	}

	/**
	 * Drops and recycles the cached path and bitmap and clears drawTask, so a render still running
	 * is ignored by its onPostExecute and the next onDraw starts a fresh one.
	 */
	private void redrawAfterScale() {
		if (path != null) {
			path.reset();
		}

		path = null;
		drawTask = null;
		drawExecuted = false;
		if (bmp != null) {
			bmp.recycle();
		}
		bmp = null;
	}

	@Override
	public void setScale(float scale, double leftZoom, double rightZoom,
			double pos, View source) {
		this.scale = scale;
		this.leftZoom = leftZoom;
		this.rightZoom = rightZoom;
		this.pos = pos;
		selectedItem = Integer.MIN_VALUE;
		selectedPer = Float.MIN_VALUE;
		redrawAfterScale();

		invalidate();
	}

	/**
	 * Used for values that have to be converted to readable format before rendered
	 * @param transformer Data transformer
	 */
	public void setTransformer(BaseTransformer transformer) {
		this.transformer = transformer;
	}

	/**
	 * Select lap on graph by its position
	 * @param position Position in lap list
	 * @param zoomToLap should graph zoom to this lap    
	 */
	public void setSelectedLap(int position, boolean zoomToLap) {
		selectedLap = position;
		if (zoomToLap) {
			int totalDist = 0;
			float xPos;
			float prevXPos = 0.0f;
			for (int i = 0; i < am.laps.size(); i++) {
				LapModel lm = am.laps.get(i);
				totalDist = (int) ((xType == X_TYPE_TIME ? lm.totalTime
						: lm.distance) + totalDist);
				xPos = (float) (totalDist / timeLength);
				if (i == position) {
					leftZoom = prevXPos;
					rightZoom = xPos;
					pos = (leftZoom + rightZoom) / 2.0;
					scale = (float)(rightZoom - leftZoom) / 1.0f;
					break;

				}
				prevXPos = xPos;
			}

			redrawAfterScale();
		} else {
			// Without zooming to the lap, the view returns to the full, unzoomed window.
			redrawAfterScale();
			leftZoom = 0.0;
			rightZoom = 1.0;
			pos = 0.5;
			scale = 1.0f;
		}
		invalidate();
	}

	/**
	 * Save graph title
	 * @param title Title of this graph    
	 */
	public void setTitle(String title) {
		graphTitle = title;
	}
	
	/**
	 * Renders the curve for one view size and zoom window; it reads the shared range and zoom
	 * fields and returns its own path, bitmap and visible statistics.
	 */
	private class DrawPathTask extends AsyncTask<Void, Void, Void> {

		private final float w;
		private final float h;
		// drawn here and handed to the view when done, so that a rescale never resets or recycles them mid-draw
		private Path path;
		private Bitmap bmp;
		private double zoomMin, zoomMax, zoomAvg = Double.MIN_VALUE;

		public DrawPathTask(float w, float h) {
			this.w = w;
			this.h = h;
		}

		@Override
		protected Void doInBackground(Void... v) {

			// Reads the smoothed series that ComputeValuesTask stored for this type.
			double[] vals = am.track2.getSmoothed(type);

			double zoomDiff = 1.0 / (rightZoom - leftZoom);
			double leftOffset = 0.0;
			if (leftZoom != 0.0) {
				leftOffset = leftZoom * zoomDiff;
			}

			Canvas can = null;
			if (path == null) {

				path = new Path();

				// The path starts at the bottom-left and is closed along the bottom edge after the
				// last sample, so the fill covers the area under the curve.
				path.moveTo(0, h);

				double times[] = null;

				if (xType == X_TYPE_TIME) {
					times = am.track2.getByType(TYPE_TOTAL_DURATION);
				} else if (xType == X_TYPE_DISTANCE) {
					times = am.track2.getByType(TYPE_TOTAL_DISTANCE);
				}

				// no data for this x axis, switch to the other one
				if(times==null){
					initialized = false;
					xType = xType==X_TYPE_TIME ? X_TYPE_DISTANCE : X_TYPE_TIME;
				}
				
				if (times == null) {
					path = null;
					return null;
				}

				if (vals != null) {
					double tempAvg = 0.0;
					double num = 0.0;
					double min = Double.MAX_VALUE;
					double max = -Double.MAX_VALUE;
					float xPos;

					for (int i = 0; i < times.length; i++) {
						// Samples with zero x or a zero value are skipped, so a gap is bridged by
						// a straight segment rather than dropping to the baseline.
						if (times[i] != 0 && vals[i] != 0) {
							xPos = (float) (times[i] / timeLength * w * zoomDiff - w
									* leftOffset);

							path.lineTo(
									xPos,
											5 + (float) ((h - 10)
													* (1 - (float) (vals[i] - minValue) / diffValue)));

							// Only samples that land inside the view count towards the visible
							// min, max and average.
							if (xPos >= 0 && xPos <= w) {
								tempAvg += vals[i];
								num++;
								if (vals[i] < min) {
									min = vals[i];
								}
								if (vals[i] > max) {
									max = vals[i];
								}
							}
						}
					}

					zoomAvg = (tempAvg / num);
					zoomMax = max;
					zoomMin = min;
				}

				path.lineTo(w, h);
				path.lineTo(0, h);
			}

			if (bmp == null && path != null) {
				// The bitmap matches the view size captured when the task was created.
				bmp = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
				can = new Canvas(bmp);
				// With value ranges, only the outline is drawn and each sample gets a dot of
				// radius 2 in its range colour.
				if (ranges == null) {
					can.drawPath(path, fillPaint);
				}
				can.drawPath(path, strokePaint);
			}
			if (ranges != null && can != null) {
				for (int i = 0; i < vals.length; i++) {
					double value = vals[i];
					if (times[i] != 0 && value != 0) {
						circlePaint.setColor(ranges.getColor(value));
						can.drawCircle((float) (times[i] / timeLength * w * zoomDiff
								- w * leftOffset), 
								5 + (float) ((h - 10)
								* (1 - (float) (vals[i] - minValue)
										/ diffValue)), 2, circlePaint);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A result is adopted only if this is still the current task; a render made stale by a
			// rescale is discarded, but the view is still invalidated.
			if (drawTask == this) {
				LineGraph.this.path = path;
				LineGraph.this.bmp = bmp;
				LineGraph.this.zoomMin = zoomMin;
				LineGraph.this.zoomMax = zoomMax;
				LineGraph.this.zoomAvg = zoomAvg;
				// switched to the other x axis for want of data: compute the values for it
				if (!initialized && am.track2.hasType(xType == X_TYPE_TIME ? TYPE_TOTAL_DURATION : TYPE_TOTAL_DISTANCE)) {
					drawExecuted = false;
					TaskUtils.startTask(new ComputeValuesTask());
				}
			}
			invalidate();
			super.onPostExecute(result);
		}

	}

	/**
	 * Prepares everything the rendering needs: the derived series, the value ranges, the smoothed
	 * values, the x-axis length, the vertical range and the zones, and then sets initialized.
	 */
	private class ComputeValuesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			DB database = DB.initialize(getContext().getApplicationContext());
			ArrayList<RangeModel> ranges = database.getRange(am.accountId, type);
			// HRV and elevation grade are computed from other series before being read.
			if (type == TYPE_HRV) {
				am.track2.computeHRV();
			} else if (type == TYPE_ELEVATION_GRADE) {
				am.track2.computeElevationGrade();
			}

			LineGraph.this.ranges = RangeModel.toModel(ranges);

			double vals[] = am.track2.getByType(type);
			times = am.track2
					.getByType(xType == X_TYPE_TIME ? TYPE_TOTAL_DURATION : TYPE_TOTAL_DISTANCE);

			int size = vals.length;

			double[] smoothed = new double[vals.length];
			MovingAverage ma = new MovingAverage(smoothing);
			// Only non-zero values go through the moving average; zeros stay zero and never enter
			// its window, so gaps do not pull the average down.
			for (int i = 0; i < size; i++) {
				double value = vals[i];
				if (value != 0) {
					if (smoothing != 0) {
						value = ma.newNum(value);
					}
					smoothed[i] = value;
				} else {
					smoothed[i] = 0;
				}

				// After the loop, timeLength holds the last non-zero cumulative x value.
				if (times != null && times[i] != 0) {
					timeLength = times[i];
				}
			}

			if (times == null) {
				// Without a cumulative series, the activity's total duration or distance is used
				// as the axis length.
				timeLength = xType == X_TYPE_TIME ? am.duration : am.distance;
			}

			// An empty series leaves initialized false, so the graph stays blank.
			if (smoothed.length != 0) {
				am.track2.putSmoothed(type, smoothed);
				realMinValue = am.track2.getMin(type);
				realMaxValue = am.track2.getMax(type);
				realDiffValue = realMaxValue - realMinValue;

				minValue = am.track2.getMinSmoothed(type);
				maxValue = am.track2.getMaxSmoothed(type);

				// For example, a flat series at 50 becomes 49 to 51, with diffValue 2, which puts
				// the line at mid-height.
				if (maxValue == minValue) { // equal values: a line in the middle
					minValue--;
					maxValue++;
				}
				diffValue = maxValue - minValue;

				zones = am.getZones(type);
				initialized = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The redraw sees initialized set and, once the view has a size, starts the first
			// DrawPathTask.
			invalidate();
			super.onPostExecute(result);
		}

	}
}
