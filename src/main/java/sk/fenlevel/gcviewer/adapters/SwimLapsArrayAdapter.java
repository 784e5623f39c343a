/*
 * Shows swim laps as numbered rows with duration, SWOLF and pace in LapTextViews, each given the
 * lap's value with the smallest and largest value of that metric over all laps. The ranges are
 * computed once when the adapter is built. Text in the three value columns is scaled from the
 * lap-number label by the percent in prefs, so setPrefs must be called before any row is drawn.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.LapTextView;
import sk.fenlevel.gcviewer.views.LineGraph;

public class SwimLapsArrayAdapter extends ArrayAdapter<SwimLapModel> {

	/**
	 * Each min starts at Double.MAX_VALUE and each max at Double.MIN_VALUE, and init narrows them
	 * over the laps.
	 */
	private double minDuration = Double.MAX_VALUE, maxDuration = Double.MIN_VALUE;
	private double minSWOLF = Double.MAX_VALUE, maxSWOLF = Double.MIN_VALUE;
	private double minSpeed = Double.MAX_VALUE, maxSpeed = Double.MIN_VALUE;
	private double minPace = Double.MAX_VALUE, maxPace = Double.MIN_VALUE;

	private PrefsModel prefs;
	private LayoutInflater li;
	private boolean metric;

	public SwimLapsArrayAdapter(Context context, int textViewResourceId, List<SwimLapModel> objects) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.init(objects);
	}

	public void setPrefs(PrefsModel prefs) {
		this.prefs = prefs;
		metric = prefs.metric;
	}

	/**
	 * Runs only from the constructor, so laps added later do not widen the ranges.
	 */
	private void init(List<SwimLapModel> objects) {
		for (int i = 0, s = objects.size(); i < s; i++) {
			SwimLapModel item = objects.get(i);
			if (item.duration < minDuration) minDuration = item.duration;
			if (item.duration > maxDuration) maxDuration = item.duration;

			if (item.avgSwolf < minSWOLF) minSWOLF = item.avgSwolf;
			if (item.avgSwolf > maxSWOLF) maxSWOLF = item.avgSwolf;
			if (item.avgSpeed < minSpeed) minSpeed = item.avgSpeed;
			if (item.avgSpeed > maxSpeed) maxSpeed = item.avgSpeed;
			if (item.avgPace < minPace) minPace = item.avgPace;
			if (item.avgPace > maxPace) maxPace = item.avgPace;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) view = convertView;
		else view = li.inflate(R.layout.item_swimlap_list, null);

		SwimLapModel model = getItem(position);

		final TextView lap = (TextView) view.findViewById(R.id.lap_tv);
		lap.setText(Integer.toString(position + 1));

		LapTextView time = (LapTextView) view.findViewById(R.id.duration_tv);
		// The size is set in pixels from the lap label's current size: a 40 px label with
		// textScale 150 gives 60 px.
		time.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(lap.getTextSize() * (prefs.textScale/100.0)));
		// Each LapTextView gets the lap value, the range over all laps and a type code.
		time.setLap(model.duration, minDuration, maxDuration, LineGraph.TYPE_DURATION);
		time.setText(FormatUtils.toDuration(model.duration));
		
		LapTextView swolf = (LapTextView) view.findViewById(R.id.swolf_tv);
		swolf.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(lap.getTextSize() * (prefs.textScale/100.0)));
		swolf.setLap(model.avgSwolf, minSWOLF, maxSWOLF, 15);
		swolf.setText(FormatUtils.toNum(model.avgSwolf));
		
		LapTextView speed = (LapTextView) view.findViewById(R.id.speed_tv);
		speed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(lap.getTextSize() * (prefs.textScale/100.0)));
		// The speed column is filled from pace values, with the pace range and short swim pace
		// formatting.
		speed.setLap(model.avgPace, minPace, maxPace, LineGraph.TYPE_PACE_SHORT);
		speed.setText(FormatUtils.toShortSwimPace(model.avgPace));
		
		return view;
	}

}
