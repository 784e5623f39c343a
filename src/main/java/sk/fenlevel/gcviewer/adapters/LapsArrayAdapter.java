/*
 * Shows a list of laps, one numbered row per lap, each filled by a DynamicTableView from the lap's
 * grid model. The constructor scans every lap once to record the smallest and largest value of
 * each metric, and these ranges are kept in public fields. The adapter hands itself to the lap
 * model's getGridModel. setPrefs must be called before any row is drawn, because getView reads the
 * text scale from the stored prefs.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.views.DynamicTableView;

public class LapsArrayAdapter extends ArrayAdapter<LapModel> {

	/**
	 * Each min starts at Double.MAX_VALUE and each max at Double.MIN_VALUE; init then narrows them
	 * over the laps, and an empty list leaves them at these starting values.
	 */
	public double minDuration = Double.MAX_VALUE, maxDuration = Double.MIN_VALUE, minDistance = Double.MAX_VALUE, maxDistance = Double.MIN_VALUE;
	public double minPace = Double.MAX_VALUE, maxPace = Double.MIN_VALUE, minHR = Double.MAX_VALUE, maxHR = Double.MIN_VALUE;
	public double minCal = Double.MAX_VALUE, maxCal = Double.MIN_VALUE, minSpeed = Double.MAX_VALUE, maxSpeed = Double.MIN_VALUE;
	public double minPower = Double.MAX_VALUE, maxPower = Double.MIN_VALUE, minHRCost = Double.MAX_VALUE, maxHRCost = Double.MIN_VALUE;

	private PrefsModel prefs;
	private LayoutInflater li;
	private boolean metric;

	public LapsArrayAdapter(Context context, int textViewResourceId, List<LapModel> objects, boolean metric) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.init(objects);
	}

	public void setPrefs(PrefsModel prefs) {
		this.prefs = prefs;
		metric = prefs.metric;
	}

	/**
	 * Runs only once, from the constructor, so laps added to the adapter later do not change the
	 * ranges.
	 */
	private void init(List<LapModel> objects) {
		for (int i = 0, s = objects.size(); i < s; i++) {
			LapModel item = objects.get(i);
			if (item.totalTime < minDuration) minDuration = item.totalTime;
			if (item.totalTime > maxDuration) maxDuration = item.totalTime;
			if (item.distance < minDistance) minDistance = item.distance;
			if (item.distance > maxDistance) maxDistance = item.distance;
			double pace = item.getPace();
			if (pace < minPace) minPace = pace;
			if (pace > maxPace) maxPace = pace;
			if (item.avgHeartRate < minHR) minHR = item.avgHeartRate;
			if (item.avgHeartRate > maxHR) maxHR = item.avgHeartRate;
			if (item.calories < minCal) minCal = item.calories;
			if (item.calories > maxCal) maxCal = item.calories;
			if (item.avgSpeed < minSpeed) minSpeed = item.avgSpeed;
			if (item.avgSpeed > maxSpeed) maxSpeed = item.avgSpeed;
			if (item.avgPower < minPower) minPower = item.avgPower;
			if (item.avgPower > maxPower) maxPower = item.avgPower;
			double hrCost = item.getHRCost();
			if (hrCost < minHRCost) minHRCost = hrCost;
			if (hrCost > maxHRCost) maxHRCost = hrCost;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) view = convertView;
		else view = li.inflate(R.layout.item_lap_list, null);

		LapModel model = getItem(position);

		final TextView lap = (TextView) view.findViewById(R.id.lap_tv);
		// Lap numbers are 1-based and come from the row position, so the first lap shows "1".
		lap.setText(Integer.toString(position + 1));

		final DynamicTableView dt = (DynamicTableView) view.findViewById(R.id.laps_dtv);
		// textScale is a percent: a value of 120 scales the table text to 1.2 times its size.
		dt.setTextScale(prefs.textScale/100.0);
		dt.setMargin(2);
		dt.setColumns(3);
		// The adapter itself is passed to getGridModel, so the grid is built with access to this
		// adapter's range fields.
		dt.setItems(model.getGridModel(this), -1, metric);

		return view;
	}

}
