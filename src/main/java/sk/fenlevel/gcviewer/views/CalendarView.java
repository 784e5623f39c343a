/*
 * Builds a calendar grid as a table of `CalendarItemView` cells, filled row-major from a list of
 * per-cell activity lists. In landscape with stats turned on, each row also gets a
 * `CalendarStatsView` fed by that row's per-category totals. A click on a non-empty cell reports
 * the cell's activities and their earliest and latest begin times to the registered
 * `SelectionListener`.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.StatsCategModel;

public class CalendarView extends TableLayout implements View.OnClickListener {
  private SelectionListener listener;

  public CalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setItems(int type, ArrayList<ArrayList<ActivityModel>> arr, int cols, int rows, int maxNum, int minValue, int maxValue, boolean landscape, boolean metric, boolean statsOn) {
    removeAllViews();
    Context ctx = getContext();
    // The stats column appears only when both flags are set.
    boolean stats = statsOn && landscape;
    StatsCategModel scmDuration = null, scmDistance = null;
    int index = 0;
    for(int i = 0; i < rows; i++) {
      TableRow tr = new TableRow(ctx);
      if(stats) {
        // Fresh models for each row, so a stats strip only sums its own row.
        scmDuration = new StatsCategModel();
        scmDistance = new StatsCategModel();
      }
      for(int j = 0; j < cols; j++) {
        CalendarItemView civ = new CalendarItemView(ctx);
        civ.setOnClickListener(this);
        // `arr` needs at least `rows * cols` entries. `i % 2 + j` has the same parity as `i + j`,
        // which gives a checkerboard. `stats` is passed as `hideValues`, so cells drop their own
        // totals when the stats column shows them.
        civ.setData(index, i % 2 + j, arr.get(index), type, maxNum, minValue, maxValue, metric, stats);
        // Zero base width with weight 1 splits the row width equally among cells.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        tr.addView(civ, lp);
        if(stats) {
          ArrayList<ActivityModel> items = arr.get(index);
          for(int k = 0, size = items.size(); k < size; k++) {
            ActivityModel am = items.get(k);
            // Missing values count as 0, and row `i` is the index that the stats view later reads
            // back with `getByIndex`.
            scmDuration.add(am.activityType, i, (am.duration != Double.MIN_VALUE ? am.duration : 0));
            scmDistance.add(am.activityType, i, (am.distance != Double.MIN_VALUE ? am.distance : 0));
          }
        }
        index++;
      }
      if(stats) {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grid_30), LayoutParams.MATCH_PARENT);
        CalendarStatsView csv = new CalendarStatsView(ctx);
        csv.setData(i, scmDuration, scmDistance, metric);
        tr.addView(csv, lp);
      }
      // Zero height with weight 1 gives every row an equal share of the height.
      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
      addView(tr, lp);
    }
    invalidate();
  }

  @Override
  public void onClick(View v) {
    CalendarItemView civ = (CalendarItemView) v;
    // Sentinels start opposite so that the first activity sets both the earliest and latest
    // values.
    long minValue = Long.MAX_VALUE, maxValue = Long.MIN_VALUE, value;
    ArrayList<ActivityModel> items = civ.getActivities();
    if(items.size() != 0) {
      for(int i = 0, size = items.size(); i < size; i++) {
        ActivityModel am = items.get(i);
        // Begin times are compared as epoch milliseconds.
        value = am.getBeginTime().toDate().getTime();
        if(value < minValue) {
          minValue = value;
        }
        if(value > maxValue) {
          maxValue = value;
        }
      }
      // Empty cells never reach here, so the listener always gets a real range; `setListener` must
      // have been called first.
      listener.onSelection(civ.getActivities(), minValue, maxValue);
    }
  }

  public interface SelectionListener {
    public void onSelection(ArrayList<ActivityModel> selected, long min, long max);
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  /**
   * `type` only changes the summary text size in `CalendarItemView`.
   */
  public static final int TYPE_YEAR = 0;
  public static final int TYPE_MONTH = 1;
}
