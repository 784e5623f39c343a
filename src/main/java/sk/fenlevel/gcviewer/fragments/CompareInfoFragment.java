/*
 * Builds the info page of a comparison as a vertical list of cards, one per activity, each with
 * the name in its graph color and a three-column table of the measures enabled in prefs. When a
 * reference activity is given, the other cards show each measure as their value minus the
 * reference's, and the reference card is highlighted. Tapping a card hands it to CompareFragment's
 * listener, or hands null if the card is already the reference. The inflated root view is kept
 * when the view is recreated, and clear() empties the list before a rebuild.
 */
package sk.fenlevel.gcviewer.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.DetailGridModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.CompareLineGraph;
import sk.fenlevel.gcviewer.views.DynamicTableView;
import sk.fenlevel.gcviewer.views.LineGraph;

public class CompareInfoFragment extends BaseSherlockFragment {
	private View rootView;
	/**
	 * Unit system read once from prefs in onActivityCreated; every value on the cards is formatted
	 * with it.
	 */
	private boolean metric;
	private LinearLayout infoLayout;
	private LayoutInflater inflater;
    /**
     * Count of cards added since the fragment was created, used for alternating backgrounds;
     * clear() does not reset it.
     */
    private int offset = 0;  

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		metric = prefs.metric;
		infoLayout = (LinearLayout) rootView.findViewById(R.id.info_ll);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated only once, so existing cards survive when the view is destroyed and recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_compare_info, null);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Detaches the kept root view from its old container so it can be attached again; the
	    // parent's removeAllViews also removes any sibling views.
	    if (rootView != null) {
	        ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
	        if (parentViewGroup != null) {
	            parentViewGroup.removeAllViews();
	        }
	    }
	}	
	
	/**
	 * Needs onActivityCreated to have run, since infoLayout is set there. The index i picks the
	 * name color and wraps around: with 4 colors, i = 5 gives color 1.
	 */
	public void addInfo(final ActivityModel am, int i, final ActivityModel diff, final CompareFragment.SelectDeltaListener listener) {
        if (getActivity() == null) {
            return;
        }
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		}
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.item_compare_info_list, null);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current reference clears it; tapping any other card makes that card
                // the reference.
                listener.selectDelta(am == diff ? null : am);
            }
        });
		
		TextView tv = (TextView) rl.findViewById(R.id.name_tv);
		tv.setText(am.name);
		tv.setTextColor(CompareLineGraph.COLORS[i % CompareLineGraph.COLORS.length]);		
		// textScale is a percentage, so 120 makes the name 1.2 times its inflated size.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (tv.getTextSize() * (prefs.textScale / 100.0)));
		
		DynamicTableView dtv = (DynamicTableView) rl.findViewById(R.id.table_dtv);
		
		ArrayList<DetailGridModel> items = new ArrayList<>();
		
        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getActivity());
		// The date row appears on every card, whatever fields are chosen.
		items.add(new DetailGridModel(R.string.health_date, df.format(new Date(am.beginTimeLong))));

        // The reference card itself takes the plain branch and shows its own values.
        if (diff != null && am != diff) {
            addDiff(items, prefs.compareDuration, R.string.activity_duration, LineGraph.TYPE_DURATION, am.duration, diff.duration, false);
            addDiff(items, prefs.compareDistance, R.string.activity_distance, LineGraph.TYPE_DISTANCE, am.distance, diff.distance, true);
            addDiff(items, prefs.compareCalories, R.string.activity_calories, LineGraph.TYPE_CALORIES, am.calories, diff.calories, true);
            addDiff(items, prefs.compareActivePace, R.string.activity_activePace, LineGraph.TYPE_PACE, am.avgActivePace, diff.avgActivePace, false);
            addDiff(items, prefs.compareBestPace, R.string.activity_bestPace, LineGraph.TYPE_PACE, am.bestPace, diff.bestPace, false);
            addDiff(items, prefs.compareAvgSpeed, R.string.activity_avgSpeed, LineGraph.TYPE_SPEED, am.avgSpeed, diff.avgSpeed, true);
            addDiff(items, prefs.compareAvgMovingSpeed, R.string.activity_avgMovingSpeed, LineGraph.TYPE_SPEED, am.avgMovingSpeed, diff.avgMovingSpeed, true);
            addDiff(items, prefs.compareMaxSpeed, R.string.activity_maxSpeed, LineGraph.TYPE_SPEED, am.maxSpeed, diff.maxSpeed, true);
            addDiff(items, prefs.compareElevationGain, R.string.activity_elevationGain, LineGraph.TYPE_ELEVATION, am.elevationGain, diff.elevationGain, true);
            addDiff(items, prefs.compareElevationLoss, R.string.activity_elevationLoss, LineGraph.TYPE_ELEVATION, am.elevationLoss, diff.elevationLoss, true);
            addDiff(items, prefs.compareMinElevation, R.string.activity_minElevation, LineGraph.TYPE_ELEVATION, am.minElevation, diff.minElevation, true);
            addDiff(items, prefs.compareMaxElevation, R.string.activity_maxElevation, LineGraph.TYPE_ELEVATION, am.maxElevation, diff.maxElevation, true);
            addDiff(items, prefs.compareAvgHeartRate, R.string.activity_avgHeartRate, LineGraph.TYPE_HEART_RATE, am.avgHeartRate, diff.avgHeartRate, false);
            addDiff(items, prefs.compareMaxHeartRate, R.string.activity_maxHeartRate, LineGraph.TYPE_HEART_RATE, am.maxHeartRate, diff.maxHeartRate, false);
            addDiff(items, prefs.compareMinHeartRate, R.string.activity_minHeartRate, LineGraph.TYPE_HEART_RATE, am.minHeartRate, diff.minHeartRate, false);
        } else {
            add(items, prefs.compareDuration, R.string.activity_duration, LineGraph.TYPE_DURATION, am.duration);
            add(items, prefs.compareDistance, R.string.activity_distance, LineGraph.TYPE_DISTANCE, am.distance);
            add(items, prefs.compareCalories, R.string.activity_calories, LineGraph.TYPE_CALORIES, am.calories);
            add(items, prefs.compareActivePace, R.string.activity_activePace, LineGraph.TYPE_PACE, am.avgActivePace);
            add(items, prefs.compareBestPace, R.string.activity_bestPace, LineGraph.TYPE_PACE, am.bestPace);
            add(items, prefs.compareAvgSpeed, R.string.activity_avgSpeed, LineGraph.TYPE_SPEED, am.avgSpeed);
            add(items, prefs.compareAvgMovingSpeed, R.string.activity_avgMovingSpeed, LineGraph.TYPE_SPEED, am.avgMovingSpeed);
            add(items, prefs.compareMaxSpeed, R.string.activity_maxSpeed, LineGraph.TYPE_SPEED, am.maxSpeed);
            add(items, prefs.compareElevationGain, R.string.activity_elevationGain, LineGraph.TYPE_ELEVATION, am.elevationGain);
            add(items, prefs.compareElevationLoss, R.string.activity_elevationLoss, LineGraph.TYPE_ELEVATION, am.elevationLoss);
            add(items, prefs.compareMinElevation, R.string.activity_minElevation, LineGraph.TYPE_ELEVATION, am.minElevation);
            add(items, prefs.compareMaxElevation, R.string.activity_maxElevation, LineGraph.TYPE_ELEVATION, am.maxElevation);
            add(items, prefs.compareAvgHeartRate, R.string.activity_avgHeartRate, LineGraph.TYPE_HEART_RATE, am.avgHeartRate);
            add(items, prefs.compareMaxHeartRate, R.string.activity_maxHeartRate, LineGraph.TYPE_HEART_RATE, am.maxHeartRate);
            add(items, prefs.compareMinHeartRate, R.string.activity_minHeartRate, LineGraph.TYPE_HEART_RATE, am.minHeartRate);
        }

		dtv.setColumns(3);

		dtv.setTextScale(prefs.textScale / 100.0);
		dtv.setItems(items, R.layout.item_compare_info_grid, prefs.metric);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		infoLayout.addView(rl, lp);

        // Without a reference, cards alternate white and light grey by offset; with one, only the
        // reference card is given a color and the others keep the layout's background.
        if (diff == null)
            rl.setBackgroundColor(offset % 2 == 0 ? Color.WHITE : 0xffeeeeee);
        else
        if (diff == am)
            setBack(rl, true);

		offset++;
	}

    /**
     * Adds nothing when the field is hidden, and adds "---" when either value is Double.MIN_VALUE.
     * Otherwise it adds the difference: a distance of 12.5 against 10.0 gives 2.5, formatted as a
     * distance. The raw difference and positiveGreen are also passed to the grid model.
     */
    private void addDiff(ArrayList<DetailGridModel> items, boolean show, int text, int type, double value, double deltaValue, boolean positiveGreen) {
        if (show)
            if (value != Double.MIN_VALUE && deltaValue != Double.MIN_VALUE)
                items.add(new DetailGridModel(text, FormatUtils.format(value - deltaValue, type, metric), value - deltaValue, positiveGreen, true));
            else
                items.add(new DetailGridModel(text, "---"));
    }

	/**
	 * Adds nothing when the field is hidden, "---" when the value is Double.MIN_VALUE, and the
	 * formatted value otherwise.
	 */
	private void add(ArrayList<DetailGridModel> items, boolean show, int text, int type, double value) {
		if (show) {			
			if (value != Double.MIN_VALUE) {
                items.add(new DetailGridModel(text, FormatUtils.format(value, type, metric)));
            } else {
                items.add(new DetailGridModel(text, "---"));
            }
		}		
	}

    /**
     * Light blue marks the selected card; otherwise the background is transparent.
     */
    private void setBack(RelativeLayout rl, boolean select) {
        rl.setBackgroundColor(select ? 0xffccccff : Color.TRANSPARENT);
    }

    /**
     * Removes every card; callers reset their color index before adding cards again.
     */
    public void clear() {
        infoLayout.removeAllViews();
    }
}
