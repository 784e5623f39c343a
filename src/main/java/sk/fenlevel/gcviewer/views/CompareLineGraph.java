/*
 * Draws one metric for several activities as overlaid coloured lines against elapsed time or
 * distance, with a touch cursor that reads every line's value at one x position. setActivities
 * stores the metric, the x axis and the preferences, builds the paints, and keeps only activities
 * whose track holds that metric. The first onDraw with a non-zero size starts a DrawTask that
 * smooths each track, finds the shared value range and x extent, and renders everything into a
 * bitmap off the UI thread. onPostExecute then publishes the bitmap, and onDraw overlays the range
 * guide lines, the min/max labels and the cursor readout. Touch events move the cursor, and two
 * downs within 200 ms toggle the view's layout weight.
 */
package sk.fenlevel.gcviewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.MovingAverage;
import sk.fenlevel.gcviewer.utils.SmoothingUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class CompareLineGraph extends View {
    /**
     * Line colours by activity position, wrapping with modulo; drawText indexes it with offset -
     * 1, so cursor row i + 1 uses the colour of models[i]'s line.
     */
    public static final int COLORS[] = new int[]{0xFFFF0000, 0xFF016817, 0xFFFF00FF, 0xFF2A00FF, 0xFFBDBB24, 0xFFFF9600, 0xFFFF8A8A};

    /**
     * Only activities that passed the filter in setActivities; size is their count, and a size of
     * 0 makes onDraw return before anything starts.
     */
    private ActivityModel[] models;
    private int size;

    /**
     * When set and found among models, the cursor rows show the other activities as differences
     * from this activity's value.
     */
    private ActivityModel deltaActivity;
    /**
     * Keeps a second DrawTask from starting; cleared by onSizeChanged and by a DrawTask that
     * failed, so the next onDraw renders again.
     */
    private boolean drawExecuted = false;
    private Paint strokePaint, fillPaint, textPaint, lapPaint, selectedPaint, dashedPaint;
    private float textSize;

    private int w, h;

    /**
     * Largest duration or distance among models, set by DrawTask; it maps the touch fraction to an
     * axis value and scales the path x coordinates.
     */
    private double totalValue;
    /**
     * Raw, unsmoothed extremes over all tracks, used only for the labels; they are only ever
     * narrowed toward the data and never reset.
     */
    private double realMinValue = Double.MAX_VALUE, realMaxValue = -Double.MAX_VALUE;

    private int type, xType;
    private PrefsModel prefs;

    private long lastClick = 0;
    private boolean expanded = false;
    private int len;

    /**
     * Double.MIN_VALUE marks "no cursor"; touch down or move sets it, and up or cancel restores
     * it.
     */
    private double selectedValue = Double.MIN_VALUE;
    /**
     * Touch x as a fraction of the view width.
     */
    private float xPos;

    /**
     * Reused by drawText to measure text without allocating on each frame.
     */
    private Rect bounds = new Rect();

    private Comparator<ActivityModel> durationComparator = new Comparator<ActivityModel>() {
        @Override
        public int compare(ActivityModel lhs, ActivityModel rhs) {
            return lhs.duration < rhs.duration ? 1 : -1;
        }
    };
    private Comparator<ActivityModel> distanceComparator = new Comparator<ActivityModel>() {
        @Override
        public int compare(ActivityModel lhs, ActivityModel rhs) {
            return lhs.distance < rhs.distance ? 1 : -1;
        }
    };

    public CompareLineGraph(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    private void init() {
        // Position of type in LineGraph.INDEXES, which picks the matching base colours from
        // LineGraph.COLORS and LIGHT_COLORS.
        int colorType = Arrays.asList(LineGraph.INDEXES).indexOf(type);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1f);

        strokePaint.setColor(LineGraph.COLORS[colorType]);
        strokePaint.setStyle(Style.STROKE);

        // The paints copied from strokePaint inherit its anti-aliasing and stroke style until they
        // override them.
        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(LineGraph.LIGHT_COLORS[colorType]);
        fillPaint.setAlpha(64);

        lapPaint = new Paint(strokePaint);
        lapPaint.setColor(0x55AAAA00);
        lapPaint.setStrokeWidth(2f);

        dashedPaint = new Paint(strokePaint);
        dashedPaint.setColor(0xFF777777);
        dashedPaint.setStrokeWidth(1f);

        // Dashes of 5 px separated by gaps of 5 px.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{5f, 5f}, 0));

        // Copied from dashedPaint to get its grey colour, so the dash effect has to be cleared for
        // text.
        textPaint = new Paint(dashedPaint);
        textPaint.setPathEffect(null);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);

        textSize = textPaint.getTextSize();

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_6));
        selectedPaint.setStyle(Style.FILL);
        selectedPaint.setColor(0xFF000000);

        selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The fields are assigned before init because init reads type to choose its colours; null
     * activities and those whose track lacks the metric are dropped.
     */
    public void setActivities(ArrayList<ActivityModel> activities, int type, int xType, PrefsModel prefs) {
        this.type = type;
        this.xType = xType;
        this.prefs = prefs;

        init();

        ArrayList<ActivityModel> items = new ArrayList<ActivityModel>();

        for (int i = 0; i < activities.size(); i++) {
            ActivityModel am = activities.get(i);

            if (am != null && am.track2.hasType(type)) {
                items.add(am);
            }
        }

        size = items.size();
        models = new ActivityModel[size];

        for (int i = 0; i < size; i++) {
            models[i] = items.get(i);
        }

        invalidate();
    }

    /**
     * Drops the cached bitmap and allows a new render, so the next onDraw draws at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }

        drawExecuted = false;
    }

    private Bitmap bmp;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (size == 0) {
            return;
        }

        w = getWidth();
        h = getHeight();

        // Before layout the width and height are 0, and no task starts until both are non-zero.
        if (!drawExecuted) {
            if (getWidth() != 0 && getHeight() != 0) {
                drawExecuted = true;
                TaskUtils.startTask(new DrawTask(w, h));
            }
        }

        // Until a DrawTask has published a bitmap, only the background is drawn.
        if (bmp != null) {
            canvas.drawBitmap(bmp, 0f, 0f, null);

            // The dashed lines at y = 5 and y = h - 5 mark where DrawTask places the smoothed
            // maximum and minimum.
            canvas.drawLine(0f, 5f, w, 5f, dashedPaint);
            canvas.drawLine(0f, h - 5f, w, h - 5f, dashedPaint);
            // Each label is drawn first as a 3 px white outline and then in grey fill on top, so
            // it stays readable over the lines.
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setStyle(Style.STROKE);
            textPaint.setStrokeWidth(3f);
            canvas.drawText(FormatUtils.format(realMaxValue, type, prefs.metric), 5f, textSize + 5f, textPaint);
            canvas.drawText(FormatUtils.format(realMinValue, type, prefs.metric), 5f, h - 10f, textPaint);
            textPaint.setColor(0xFF777777);
            textPaint.setStyle(Style.FILL);
            canvas.drawText(FormatUtils.format(realMaxValue, type, prefs.metric), 5f, textSize + 5f, textPaint);
            canvas.drawText(FormatUtils.format(realMinValue, type, prefs.metric), 5f, h - 10f, textPaint);

            if (selectedValue != Double.MIN_VALUE) {
                selectedPaint.setColor(0xFF000000);
                selectedPaint.setStrokeWidth(1f);
                canvas.drawLine(xPos * w, 23f, xPos * w, h - 5f, selectedPaint);
                // Row 0 shows the cursor position itself, formatted as a duration or a distance to
                // match xType.
                drawText(canvas, FormatUtils.format(selectedValue, xType == LineGraph.X_TYPE_TIME ? LineGraph.TYPE_DURATION : LineGraph.TYPE_DISTANCE, prefs.metric), 0);
                // minusIndex keeps the sentinel unless deltaActivity is among models and has a
                // value at the cursor.
                double minusIndex = Double.MIN_VALUE;
                double minus = 0;
                double[] toDrawVals = new double[size];
                for (int i = 0; i < size; i++) {
                    ActivityModel am = models[i];
                    double[] times = am.track2.getByType(xType == LineGraph.X_TYPE_TIME ? LineGraph.TYPE_TOTAL_DURATION : LineGraph.TYPE_TOTAL_DISTANCE);
                    double[] values = am.track2.getByType(type);

                    if ((times == null) || (values == null)) {
                        continue;
                    }

                    int valuesLen = times.length;
                    // Takes the first sample at or past the cursor whose value is non-zero; with
                    // times {0,10,20} and a cursor at 12, j = 2 is used. If no sample matches,
                    // toDrawVals[i] stays 0 and that row is skipped.
                    for (int j = 0; j < valuesLen; j++) {
                        if (times[j] >= selectedValue && values[j] != 0) {
                            toDrawVals[i] = values[j];
                            if (am == deltaActivity) {
                                minusIndex = i;
                                minus = values[j];
                            }
                            break;
                        }
                    }
                }
                if (minusIndex != Double.MIN_VALUE) {
                    for (int i = 0; i < size; i++) {
                        if (toDrawVals[i] != 0) {
                            // The delta activity shows its own value and every other row shows the
                            // difference from it; with a delta value of 150 and another of 160,
                            // that row shows 10 prefixed with "+".
                            double val = toDrawVals[i] - (i == minusIndex ? 0 : minus);
                            String valueText = FormatUtils.format(val, type, prefs.metric);
                            drawText(canvas, (val > 0 && i != minusIndex ? "+" : "") + valueText, i + 1);
                        }
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        if (toDrawVals[i] != 0) {
                            drawText(canvas, FormatUtils.format(toDrawVals[i], type, prefs.metric), i + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Row offset sits textSize * offset + 35 px down. Left of centre the text goes to the right of
     * the cursor; otherwise it is measured and right-aligned 5 px to the left of it. The white
     * outline is drawn first, then the coloured fill on top.
     */
    private void drawText(Canvas canvas, String text, int offset) {
        selectedPaint.setColor(0xFFFFFFFF);
        selectedPaint.setStyle(Style.STROKE);
        selectedPaint.setStrokeWidth(3f);

        if (xPos < 0.5f) {
            canvas.drawText(text, xPos * w + 5f, textSize * offset + 35f, selectedPaint);
        } else {
            selectedPaint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, xPos * w - 5f - bounds.width(), textSize * offset + 35f, selectedPaint);
        }

        selectedPaint.setStyle(Style.FILL);
        // Row 0 is black, and row k takes COLORS[k - 1].
        if (offset > 0) {
            selectedPaint.setColor(COLORS[(offset - 1) % COLORS.length]);
        } else {
            selectedPaint.setColor(0xFF000000);
        }

        if (xPos < 0.5f) {
            canvas.drawText(text, xPos * w + 5f, textSize * offset + 35f, selectedPaint);
        } else {
            canvas.drawText(text, xPos * w - 5f - bounds.width(), textSize * offset + 35f, selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // lastClick is updated on every event, so a down within 200 ms of any earlier event counts
        // as a double tap. It switches the weight between len and 1, which needs LinearLayout
        // parameters.
        long currClick = System.currentTimeMillis();

        boolean handled = false;

        int action = e.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            if ((currClick - lastClick) < 200) {
                expanded = !expanded;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
                lp.weight = expanded ? len : 1;
                setLayoutParams(lp);
            }
        }

        lastClick = currClick;

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // A drag past either edge gives xPos outside 0..1; selectedValue is clamped only at
            // the upper end.
            xPos = e.getX() / getWidth();
            selectedValue = xPos * totalValue;

            if (selectedValue > totalValue) {
                selectedValue = totalValue;
            }

            // Returning true for the down keeps the move and up events coming to this view.
            handled = true;

            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selectedValue = Double.MIN_VALUE;

            handled = true;

            invalidate();
        }

        return handled;
    }

    /**
     * Async task performing drawing the line graph; the drawing is
     * performed in background so that it does not block the UI thread
     */
    private class DrawTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set when a model has no smoothed track; onPostExecute then keeps the old bitmap and
         * clears drawExecuted so the render is retried.
         */
        private boolean fromError = false;

        private final int width, height;
        private Bitmap image;

        public DrawTask(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // First pass: each track gets a fresh moving average, so smoothing never carries over
            // between activities. Zero samples stay 0 and are not fed to the average, which leaves
            // gaps in the line. The pass also collects the smoothed range, the raw range and
            // totalValue.
            double minValue = Double.MAX_VALUE;
            double maxValue = -Double.MAX_VALUE;

            totalValue = 0;

            for (int i = 0; i < size; i++) {
                MovingAverage ma = new MovingAverage(SmoothingUtils.getSmoothing(type, prefs));

                ActivityModel model = models[i];
                TrackModel track = model.track2;
                double[] values = track.getByType(type);

                int len = values.length;
                double[] smoothedValues = new double[len];

                for (int j = 0; j < len; j++) {
                    smoothedValues[j] = values[j] == 0 ? 0 : ma.newNum(values[j]);
                }

                // The smoothed array is stored on the track so that getMinSmoothed/getMaxSmoothed
                // and the second pass read it.
                track.putSmoothed(type, smoothedValues);

                double min = track.getMinSmoothed(type);
                double max = track.getMaxSmoothed(type);

                if (min < minValue) {
                    minValue = min;
                }

                if (max > maxValue) {
                    maxValue = max;
                }

                double duration = xType == LineGraph.X_TYPE_TIME ? model.duration : model.distance;

                if (duration > totalValue) {
                    totalValue = duration;
                }

                if (track.getMin(type) < realMinValue) {
                    realMinValue = track.getMin(type);
                }

                if (track.getMax(type) > realMaxValue) {
                    realMaxValue = track.getMax(type);
                }
            }


            // For example, if every value is 5, the range becomes 4..6, and the line lands at mid
            // height instead of dividing by zero.
            if (maxValue == minValue) { // equal values: a line in the middle
                minValue--;
                maxValue++;
            }
            double diff = maxValue - minValue;

            image = Bitmap.createBitmap(width, height, Config.ARGB_8888);

            Canvas can = new Canvas(image);

            for (int i = 0; i < size; i++) {
                Path path = new Path();

                // The path starts at the bottom-left corner so the later fill closes against the
                // bottom edge.
                path.moveTo(0, height);

                double[] times = models[i].track2.getByType(xType == LineGraph.X_TYPE_TIME ? LineGraph.TYPE_TOTAL_DURATION : LineGraph.TYPE_TOTAL_DISTANCE);
                double[] values = models[i].track2.getSmoothed(type);

                if (values == null) {
                    fromError = true;
                    break;
                }

                if (times != null) {
                    int len = values.length;

                    for (int j = 0; j < len; j++) {
                        // Skips zero values, and skips zero x positions except on the first
                        // sample. y = 5 + (height - 10) * (1 - (v - min) / diff): with min 100,
                        // max 200, v 150 and a height of 110, y = 5 + 100 * 0.5 = 55, so the
                        // minimum lands on y = height - 5 and the maximum on y = 5.
                        if (values[j] != 0 && (times[j] != 0 || j == 0)) {
                            path.lineTo(((float) (times[j] / totalValue)) * width,
                                    5 + ((float) ((height - 10) * (1 - (((float) (values[j] - minValue)) / diff)))));
                        }
                    }

                    int col = COLORS[i % COLORS.length];

                    strokePaint.setColor(col);
                    can.drawPath(path, strokePaint);

                    // After the stroke, the path drops to the bottom at the last drawn x, so the
                    // fill covers the area under the line back to its start.
                    for (int j = len - 1; j > 0; j--) {
                        if (values[j] != 0 && (times[j] != 0 || j == 0)) {
                            path.lineTo(((float) (times[j] / totalValue)) * width,
                                    h);
                            break;
                        }
                    }

                    fillPaint.setColor(col);
                    // The alpha is set after setColor because setColor also replaces the alpha.
                    fillPaint.setAlpha(16);
                    can.drawPath(path, fillPaint);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread, so the bitmap is swapped in here and not from the
            // background thread.
            if (!fromError) {
                bmp = image;
            } else {
                drawExecuted = false;
            }

            invalidate();

            super.onPostExecute(result);
        }
    }

    /**
     * Sets the layout weight used when the graph is expanded by a double tap
     */
    public void setTotalSize(int len) {
        this.len = len;
    }

    /**
     * Only the cursor readout in onDraw reads this; the rendered lines stay absolute.
     */
    public void setDelta(ActivityModel deltaActivity) {
        this.deltaActivity = deltaActivity;
    }

    private class DrawDeltaTask extends AsyncTask<Void, Void, Void> {
        private boolean fromError = false;

        private final int width, height;
        private Bitmap image;

        public DrawDeltaTask(int width, int height) {
            Log.d("draw delta", "task");

            this.width = width;
            this.height = height;
        }

        @Override
        protected Void doInBackground(Void... params) {
            double minValue = Double.MAX_VALUE;
            double maxValue = -Double.MAX_VALUE;

            totalValue = 0;

            double[] deltaValues = deltaActivity.track2.getByType(type);

            for (int i = 0; i < size; i++) {
                MovingAverage ma = new MovingAverage(SmoothingUtils.getSmoothing(type, prefs));

                ActivityModel model = models[i];
                if (model == deltaActivity) {
                    continue;
                }

                TrackModel track = model.track2;
                double[] values = track.getByType(type);

                int len = values.length;
                double[] smoothedValues = new double[len];

                for (int j = 0; j < len; j++) {
                    smoothedValues[j] = (values[j] - deltaValues[j]) == 0 ? 0 : ma.newNum(values[j] - deltaValues[j]);
                }

                track.putSmoothed(type, smoothedValues);

                double min = track.getMinSmoothed(type);
                double max = track.getMaxSmoothed(type);

                if (min < minValue) {
                    minValue = min;
                }

                if (max > maxValue) {
                    maxValue = max;
                }

                double duration = xType == LineGraph.X_TYPE_TIME ? model.duration : model.distance;

                if (duration > totalValue) {
                    totalValue = duration;
                }

                if (track.getMin(type) < realMinValue) {
                    realMinValue = track.getMin(type);
                }

                if (track.getMax(type) > realMaxValue) {
                    realMaxValue = track.getMax(type);
                }
            }


            if (maxValue == minValue) { // equal values: a line in the middle
                minValue--;
                maxValue++;
            }
            double diff = maxValue - minValue;

            image = Bitmap.createBitmap(width, height, Config.ARGB_8888);

            Canvas can = new Canvas(image);

            for (int i = 0; i < size; i++) {
                Path path = new Path();

                path.moveTo(0, height / 2f);

                double[] times = models[i].track2.getByType(xType == LineGraph.X_TYPE_TIME ? LineGraph.TYPE_TOTAL_DURATION : LineGraph.TYPE_TOTAL_DISTANCE);
                double[] values = models[i].track2.getSmoothed(type);

                if (values == null) {
                    fromError = true;
                    break;
                }

                if (times != null) {
                    int len = values.length;

                    for (int j = 0; j < len; j++) {
                        if (values[j] != 0 && (times[j] != 0 || j == 0)) {
                            path.lineTo(((float) (times[j] / totalValue)) * width,
                                    5 + ((float) ((height - 10) * (1 - (((float) (values[j] - minValue)) / diff)))));
                        }
                    }

                    int col = COLORS[i % COLORS.length];

                    strokePaint.setColor(col);
                    can.drawPath(path, strokePaint);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!fromError) {
                bmp = image;
            } else {
                drawExecuted = false;
            }

            invalidate();

            super.onPostExecute(result);
        }
    }
}
