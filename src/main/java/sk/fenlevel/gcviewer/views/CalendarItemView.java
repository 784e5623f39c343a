/*
 * Shows one calendar cell: an alternating background, one coloured square per activity laid out in
 * a near-square grid, the day number in the bottom-right corner and, optionally, summed distance
 * and duration at the top. `setData` must be called before the first draw, because `onDraw` reads
 * the list and sizing values it stores. `getActivities` hands the same list back to the click
 * handler in `CalendarView`.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class CalendarItemView extends View {
  private int pos, backPos, type, maxNum, maxValue, minValue;
  private boolean metric, hideValues;
  private ArrayList<ActivityModel> arrayList;
  /**
   * Two background shades; `backPos` parity selects one so that neighbouring cells differ.
   */
  private int[] BACKS = { 0xFFFEFEFE, 0xFFEEEEEE };
  private Rect bounds = new Rect();
  private Paint numPaint = new Paint(), textPaint, itemPaint;

  public CalendarItemView(Context context) {
    super(context);
    numPaint.setAntiAlias(true);
    int textSize = getResources().getDimensionPixelSize(R.dimen.text_8);
    numPaint.setTextSize(textSize);
    numPaint.setColor(getResources().getColor(R.color.title));
    numPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint = new Paint(numPaint);
    textPaint.setColor(Color.DKGRAY);
    itemPaint = new Paint();
    itemPaint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(BACKS[backPos % 2]);
    // The label is shifted by `minValue` so that leading padding cells come out at zero or below,
    // for example `pos` 3 with `minValue` 3 gives "1".
    String text = Integer.toString(pos + 1 - minValue);
    numPaint.getTextBounds(text, 0, text.length(), bounds);
    int w = getWidth();
    int h = getHeight();
    // The grid is sized for `maxNum`, not for this cell's own count, so squares are the same size
    // in every cell. For example, `maxNum` 5 gives 3 per row and ceil(5/3) = 2 rows, and item 4
    // lands at col 1, row 1.
    int perRow = (int) Math.ceil(Math.sqrt(maxNum));
    float wStep = (w - 4) / (float) perRow;
    float hStep = (float) ((h - 4) / Math.ceil(maxNum / (float) perRow));
    // Capping the height at the width keeps squares from stretching tall when there are few rows.
    if(hStep > wStep) {
      hStep = wStep;
    }
    int row, col;
    ActivityModel am;
    double sumDistance = 0.0, sumDuration = 0.0;
    for(int i = 0, size = arrayList.size(); i < size; i++) {
      am = arrayList.get(i);
      itemPaint.setColor(CategoryUtils.getBackgroundColorDark(am.activityType));
      col = i % perRow;
      row = i / perRow;
      // The left edge starts at 3 plus the offset and the right edge at 1 plus the next offset,
      // which leaves a 2‑pixel gap between squares.
      canvas.drawRect(3 + col * wStep, 3 + row * hStep, col * wStep + wStep + 1, row * hStep + hStep + 1, itemPaint);
      // `Double.MIN_VALUE` marks a missing value, so it is left out of the totals.
      if(am.distance != Double.MIN_VALUE) {
        sumDistance += am.distance;
      }
      if(am.duration != Double.MIN_VALUE) {
        sumDuration += am.duration;
      }
    }
    // Only positions that map to labels 1 through `maxValue` get text. For example, with
    // `minValue` 3 and `maxValue` 30, `pos` 3..32 is labelled.
    if(pos >= minValue && pos <= maxValue + minValue - 1) {
      // Subtracting `bounds.height()` and `bounds.top` places the text's bottom edge 10 pixels
      // above the cell's bottom.
      canvas.drawText(text, w - 10 - bounds.width(), h - 10 - bounds.height() - bounds.top, numPaint);
      if(arrayList.size() != 0 && !hideValues) {
        text = FormatUtils.toDistance(sumDistance, metric);
        canvas.drawText(text, 5, textPaint.getTextSize() + 2, textPaint);
        text = FormatUtils.toDuration(sumDuration);
        canvas.drawText(text, 5, textPaint.getTextSize() * 2 + 2, textPaint);
      }
    }
    super.onDraw(canvas);
  }

  public void setData(int pos, int backPos, ArrayList<ActivityModel> arrayList, int type, int maxNum, int minValue, int maxValue, boolean metric, boolean hideValues) {
    this.pos = pos;
    this.backPos = backPos;
    this.arrayList = arrayList;
    this.type = type;
    this.maxNum = maxNum;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.metric = metric;
    this.hideValues = hideValues;
    // Summary text is 1.5 times larger for every type other than `TYPE_MONTH`.
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_4) * (type == CalendarView.TYPE_MONTH ? 1f : 1.5f));
  }

  public ArrayList<ActivityModel> getActivities() {
    return arrayList;
  }
}
