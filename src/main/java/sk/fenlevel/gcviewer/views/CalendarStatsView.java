/*
 * Draws a per-row statistics strip: for each activity category in one row of the two stats models,
 * a band in the category colour holding the formatted duration and distance. It shows only white
 * until `setData` has supplied the models.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.StatsCategModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class CalendarStatsView extends View {
  private final Context context;
  private Paint textPaint, backPaint;
  private StatsCategModel scmDuration, scmDistance;
  private int index;
  private float textSize;
  private boolean metric;
  public CalendarStatsView(Context context) {
    super(context);
    this.context = context;
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_4));
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setColor(Color.DKGRAY);
    textSize = textPaint.getTextSize();
    backPaint = new Paint();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(Color.WHITE);
    // Without `setData` there is nothing to show beyond the white background.
    if(scmDuration == null) {
      return;
    }
    // `index` is the table row that `CalendarView` used when it filled these models, so both
    // lookups refer to the same row.
    HashMap<String, Double> mapDuration = scmDuration.getByIndex(index), mapDistance = scmDistance.getByIndex(index);
    String category;
    int row = 0;
    if(mapDuration != null) {
      double duration, distance;
      // Bands follow `HashMap` iteration order, so their vertical order is not sorted by category.
      for(Map.Entry<String, Double> e : mapDuration.entrySet()) {
        category = e.getKey();
        duration = e.getValue();
        // This assumes `scmDistance` holds every category that `scmDuration` holds for this index;
        // `CalendarView` adds to both together.
        distance = mapDistance.get(category);
        backPaint.setColor(CategoryUtils.getBackgroundColorDark(category));
        // Each band is one text size tall and sits 4 pixels down. With `textSize` 20, row 1 spans
        // 24..44 and its baseline is 42, 2 pixels above the band's bottom.
        canvas.drawRect(0, 4 + row * textSize, getWidth(), 4 + row * textSize + textSize, backPaint);
        String text = FormatUtils.format(duration, 15, metric) + " " + FormatUtils.format(distance, 6, metric);
        canvas.drawText(text, 5, row * textSize + 2 + textSize, textPaint);
        row++;
      }
    }
  }

  public void setData(int index, StatsCategModel scmDuration, StatsCategModel scmDistance, boolean metric) {
    this.index = index;
    this.scmDuration = scmDuration;
    this.scmDistance = scmDistance;
    this.metric = metric;
  }
}
