/*
 * Builds a vertical stack of line graphs, one for each measurement that is both present in the
 * activity's track and enabled in the preferences, and keeps the graphs in step. A selection,
 * deselection or zoom on one graph is replayed on all the others through the shared listeners.
 * onActivityCreated takes the activity and prefs from the host activity and calls updateGraphs,
 * which rebuilds the list and the layout from scratch. Clicking a graph opens GraphDetailsActivity
 * for that measurement. Lap selection and touch enabling are pushed to every graph from outside.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.GraphDetailsActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.IGraphScaleListener;
import sk.fenlevel.gcviewer.components.IGraphSelectionListener;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.transformers.BaseTransformer;
import sk.fenlevel.gcviewer.views.LineGraph;

public class ActivityGraphsFragment extends BaseSherlockFragment {

	/**
	 * Shared by every instance. onCreateView detaches it from its old parent and replaces it with
	 * a fresh inflation, keeping the old view only when inflation throws.
	 */
	private static View view;
	private ActivityModel am;

	private LinearLayout holder_ll;
	/**
	 * Holds the graphs in the order they were added to holder_ll; the sync listeners and the lap
	 * and touch setters iterate it.
	 */
	private ArrayList<LineGraph> graphs = new ArrayList<LineGraph>();
	/**
	 * Stores the lap index last applied, or -1 for none; setSelectedLap uses it to toggle a
	 * repeated selection off.
	 */
	private int lastSelectedLap = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.am = ((IActivityProvider)getActivity()).getActivity();
		this.prefs = ((IPrefsProvider)getActivity()).getPrefs();
		this.updateGraphs(prefs, am);
	}

	/**
	 * Needs am, prefs and holder_ll already set. A graphName of 0 leaves the graph untitled.
	 */
	private LineGraph addGraph(final int type, double avg, int graphName){
		LineGraph lg = new LineGraph(getActivity());
		if(graphName != 0) lg.setTitle(getString(graphName));
		// The preferred x axis is used only when the track has total distance data; otherwise the
		// x axis falls back to time.
		lg.setPoints(am, type, (am.track2.hasType(LineGraph.TYPE_TOTAL_DISTANCE) ? prefs.xType : LineGraph.X_TYPE_TIME), false, prefs, avg);
		lg.setTransformer(BaseTransformer.getTransformer(type));
		lg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGraphDetails(am.id, type);				
			}
		});
		graphs.add(lg);
		// Zero height with weight 1 splits the holder evenly, so with four graphs each one takes a
		// quarter of the height.
		holder_ll.addView(lg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return lg;
	}

	public void setGraphsEnabled(boolean b){
		for(int i=0;i<graphs.size();i++){
			graphs.get(i).setTouchEnabled(b);
		}
	}

	/**
	 * Repeating the last position with zoomToLap false clears the selection. For example, with
	 * lastSelectedLap 2, calling setSelectedLap(2, false) sends -1 to every graph and stores -1.
	 * With zoomToLap true, the same lap is applied again instead.
	 */
	public void setSelectedLap(int position, boolean zoomToLap){
		if(lastSelectedLap == position && !zoomToLap){
			position = -1;
			lastSelectedLap = -1;
		}
		for(int i=0;i<graphs.size();i++){
			graphs.get(i).setSelectedLap(position, zoomToLap);
		}
		this.lastSelectedLap = position;
	}

	/**
	 * The host activity must implement IAccountProvider for the account type extra.
	 */
	protected void showGraphDetails(long id, int graphType) {
		Intent i = new Intent(getActivity(), GraphDetailsActivity.class);
		i.putExtra("_id", id);
		i.putExtra("graphType", graphType);
		i.putExtra("prefs", prefs);
		i.putExtra("extra", am.extra);
		i.putExtra("type", ((IAccountProvider)getActivity()).getAccountType());
		startActivity(i);		
	}

	/** Detects graph scale change */
	IGraphScaleListener scaleListener = new IGraphScaleListener() {

		@Override
		public void setScale(float scale, double leftZoom, double rightZoom, double pos, View source) {
			// The graph that reported the zoom is skipped so the change is not applied to it a
			// second time.
			for(int i=0;i<graphs.size();i++){
				if(graphs.get(i) != source)
					graphs.get(i).setScale(scale, leftZoom, rightZoom, pos, null);
			}
		}
	};

	/** Detects if user clicked on graph, will scroll to that point in time in other graphs */
	IGraphSelectionListener listener = new IGraphSelectionListener() {		
		@Override
		public void select(float selectedPer, int selectedItem, View source) {
			for(int i=0;i<graphs.size();i++){
				if(graphs.get(i) != source) graphs.get(i).select(selectedPer, selectedItem, null);
			}
		}

		@Override
		public void deselect(View source) {
			for(int i=0;i<graphs.size();i++){
				if(graphs.get(i) != source) graphs.get(i).deselect(null);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A View can have only one parent, and adding one that already has a parent throws
		// IllegalStateException, so the shared view is detached first.
		if(view != null){
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent != null) parent.removeView(view);
		}
		// An inflation exception is swallowed, and the previous shared view, possibly null, is
		// returned.
		try{
			view = inflater.inflate(R.layout.fragment_activity_graphs, container, false);
		}catch(Exception e){}
		return view;
	}

	/**
	 * The graphs are chosen from these parameters, but addGraph reads the fields this.am and
	 * this.prefs.
	 */
	public void updateGraphs(PrefsModel prefs, ActivityModel am) {
		this.holder_ll = (LinearLayout)view.findViewById(R.id.holder_ll);
		// Clearing both the layout and the list keeps repeated calls from duplicating graphs.
		this.holder_ll.removeAllViews();
		graphs.clear();

		// The elevation average is the midpoint of the range; a minimum of 200 and a maximum of
		// 300 give 250.
		if(am.track2.hasType(LineGraph.TYPE_ELEVATION) && prefs.graphElevation) addGraph(LineGraph.TYPE_ELEVATION, (am.maxElevation + am.minElevation)/2, R.string.optionsMapType_elevation);
		if(am.track2.hasType(LineGraph.TYPE_ELEVATION_GRADE) && prefs.graphElevationGrade) addGraph(LineGraph.TYPE_ELEVATION_GRADE, 0, R.string.optionsMapType_elevationGrade);
		if(am.track2.hasType(LineGraph.TYPE_HEART_RATE) && prefs.graphHeartRate) addGraph(LineGraph.TYPE_HEART_RATE, am.avgHeartRate, R.string.optionsMapType_heartRate);
		// The speed and pace graphs both depend on speed data; the pace graph uses avgActivePace
		// as its average.
		if(am.track2.hasType(LineGraph.TYPE_SPEED)){
			if(prefs.graphSpeed) addGraph(LineGraph.TYPE_SPEED, am.avgSpeed, R.string.optionsMapType_speed);
			if(prefs.graphPace) addGraph(LineGraph.TYPE_PACE, am.avgActivePace, R.string.optionsMapType_pace);
		}
		// Double cadence takes precedence. The single cadence graph appears only when the track
		// has no double cadence data, and graphCadence governs both.
		if(am.track2.hasType(LineGraph.TYPE_DOUBLE_CADENCE) && prefs.graphCadence){
			addGraph(LineGraph.TYPE_DOUBLE_CADENCE, am.avgDoubleCadence, R.string.optionsMapType_doubleCadence);
		} else if(am.track2.hasType(LineGraph.TYPE_CADENCE) && prefs.graphCadence){
			addGraph(LineGraph.TYPE_CADENCE, am.avgCadence, R.string.optionsMapType_cadence);
		}
		if(am.track2.hasType(LineGraph.TYPE_POWER) && prefs.graphPower) addGraph(LineGraph.TYPE_POWER, am.avgPower, R.string.optionsMapType_power);
		
		if(am.track2.hasType(LineGraph.TYPE_VERTICAL_OSCILLATION) && prefs.graphVerticalOscillation) addGraph(LineGraph.TYPE_VERTICAL_OSCILLATION, am.avgVerticalOscillation, R.string.optionsMapType_verticalOscillation);
		if(am.track2.hasType(LineGraph.TYPE_GROUND_CONTACT_TIME) && prefs.graphGroundContactTime) addGraph(LineGraph.TYPE_GROUND_CONTACT_TIME, am.avgGroundContactTime, R.string.optionsMapType_groundContactTime);
		
		// These graphs get Double.MIN_VALUE, the "not available" value, in place of an average.
		if(am.track2.hasType(LineGraph.TYPE_TEMPERATURE) && prefs.graphTemperature) addGraph(LineGraph.TYPE_TEMPERATURE, Double.MIN_VALUE, R.string.optionsMapType_temperature);
		
		if(am.track2.hasType(LineGraph.TYPE_HEART_RATE_PERCENT_MAX) && prefs.graphHRMax) addGraph(LineGraph.TYPE_HEART_RATE_PERCENT_MAX, Double.MIN_VALUE, R.string.optionsMapType_hr_max);
		if(am.track2.hasType(LineGraph.TYPE_HEART_RATE_ZONE) && prefs.graphHRZone) addGraph(LineGraph.TYPE_HEART_RATE_ZONE, Double.MIN_VALUE, R.string.optionsMapType_hr_zone);

		// The listeners are attached after every graph exists, and each listener iterates the
		// current list.
		for(int i=0;i<graphs.size();i++){
			graphs.get(i).setSelectionListener(listener);
			graphs.get(i).setScaleListener(scaleListener);
		}
	}
}
