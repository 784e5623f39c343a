/*
 * Shows a summary table for one activity: its category, start time, totals and grouped statistics,
 * with a separate branch for swims, plus its description and an optional share button.
 * onActivityCreated takes the activity from the host and falls back to the default shared
 * preferences when prefs is unset. If the activity is missing it closes the host; otherwise it
 * hides the share row when social display is off or the account id is negative, then calls
 * fillView. fillView collects DetailGridModel rows and hands them to a DynamicTableView.
 * Double.MIN_VALUE marks a value as not available, and the row or group that depends on it is
 * skipped.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.IShareListener;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.DetailGridModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.views.DynamicTableView;

public class ActivityInfoFragment extends BaseSherlockFragment {

	/**
	 * Shared by every instance and handled the same way as in ActivityGraphsFragment: detached
	 * from its old parent, then replaced unless inflation throws.
	 */
	private static View view;
	private ActivityModel am;


	/**
	 * Copied from prefs.metric and passed to the formatters to choose the unit system.
	 */
	private boolean metric;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.am = ((IActivityProvider)getActivity()).getActivity();

		LinearLayout ll = (LinearLayout)view.findViewById(R.id.share_ll);

		// prefs is inherited and may be unset here, in which case it is built from the default
		// SharedPreferences.
		if(prefs == null){
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(getActivity()));
		}
		// Without an activity, fillView would dereference null. So a message is shown, the host is
		// finished, and the return skips the remaining setup.
		if(am == null){
			Toast.makeText(getActivity(), "Error loading activity, please try again", Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
		}
		this.metric = prefs.metric;
		
		if(!prefs.showSocial || am.accountId < 0){
			ll.setVisibility(View.GONE);
		}
		
		// The button is wired even when its row is hidden; a click goes to the host's
		// IShareListener, and the host must implement that interface or the cast fails.
		Button fb_btn = (Button)view.findViewById(R.id.share_fb);
		fb_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareActivity();
			}
		});


		fillView();
	}

	protected void shareActivity() {
		((IShareListener)getActivity()).share();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view != null){
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent != null) parent.removeView(view);
		}
		try{
			view = inflater.inflate(R.layout.fragment_activity_info, container, false);
		}catch(Exception e){}
		return view;
	}

	/**
	 * Needs am and view set. Rows are added in display order, and a row with a null value and true
	 * flag starts each group.
	 */
	public void fillView(){
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

		ArrayList<DetailGridModel> items = new ArrayList<DetailGridModel>();

		String categ = LangUtils.getString("category_" + am.subactivityType, getActivity());
		// When the types differ, the parent category goes on a line above the subcategory. For
		// activityType "a" and subactivityType "b", the text is category_a, a newline, then
		// category_b.
		if(!am.activityType.equals(am.subactivityType)) categ = LangUtils.getString("category_" + am.activityType, getActivity()) + "\n" + categ;
		String[] eventTypes = getResources().getStringArray(R.array.event_type_values);
		// event_type_titles is read by the index of the match in event_type_values, so the two
		// arrays must line up. The first match adds the title on a new line.
		for(int i=0;i<eventTypes.length;i++){
			if(eventTypes[i].equals(am.eventType)){ 
				categ += "\n" + getResources().getStringArray(R.array.event_type_titles)[i];
				break;
			}
		}

		items.add(new DetailGridModel(R.string.category, categ, true));
		items.add(new DetailGridModel(R.string.health_date, dateFormat.format(am.getBeginTime().toDate()) + " @" + timeFormat.format(am.getBeginTime().toDate())));
		
		if(am.duration != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_duration, FormatUtils.toDuration(am.duration)));
		if(am.movingDuration != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_movingDuration, FormatUtils.toDuration(am.movingDuration)));
		// A swim distance is shown as a plain number with "m" whatever the metric setting; other
		// distances go through toDistance with the unit choice.
		if(am.distance != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_distance, (am.isSwim ? (FormatUtils.toNum(am.distance) + "m") : FormatUtils.toDistance(am.distance, metric))));
		if(am.calories != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_calories, FormatUtils.toCal(am.calories)));
		
		if(!am.isSwim){
			// The group appears if either pace exists, and all three pace rows are then formatted
			// even if one of them is Double.MIN_VALUE. The average pace row uses getPace(), not
			// the avgPace field.
			if(am.avgActivePace != Double.MIN_VALUE || am.avgPace != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_pace, null, true));
				items.add(new DetailGridModel(R.string.activity_activePace, FormatUtils.toPace(am.avgActivePace, metric)));
				items.add(new DetailGridModel(R.string.activity_bestPace, FormatUtils.toPace(am.bestPace, metric)));
				items.add(new DetailGridModel(R.string.activity_avgPace, FormatUtils.toPace(am.getPace(), metric)));
				if(am.getHRCost() != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_hr_cost, FormatUtils.toNum(am.getHRCost())));
			}
			if(am.avgSpeed != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_speed, null, true));
				items.add(new DetailGridModel(R.string.activity_avgMovingSpeed, FormatUtils.toSpeed(am.avgMovingSpeed, metric)));
				items.add(new DetailGridModel(R.string.activity_avgSpeed, FormatUtils.toSpeed(am.avgSpeed, metric)));
				items.add(new DetailGridModel(R.string.activity_maxSpeed, FormatUtils.toSpeed(am.maxSpeed, metric)));
			}
			// Gain and loss are always added inside the group; the minimum and maximum rows are
			// each checked on their own.
			if(am.minElevation != Double.MIN_VALUE || am.elevationLoss != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_elevation, null, true));
				items.add(new DetailGridModel(R.string.activity_elevationGain, FormatUtils.toElevation(am.elevationGain, metric)));
				items.add(new DetailGridModel(R.string.activity_elevationLoss, FormatUtils.toElevation(am.elevationLoss, metric)));
				if(am.minElevation != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_minElevation, FormatUtils.toElevation(am.minElevation, metric)));
				if(am.maxElevation != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_maxElevation, FormatUtils.toElevation(am.maxElevation, metric)));
			}
			if(am.avgHeartRate != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_heartRate, null, true));
				items.add(new DetailGridModel(R.string.activity_avgHeartRate, FormatUtils.toHeartRate(am.avgHeartRate)));
				items.add(new DetailGridModel(R.string.activity_maxHeartRate, FormatUtils.toHeartRate(am.maxHeartRate)));
				if(am.minHeartRate != Double.MIN_VALUE) items.add(new DetailGridModel(R.string.activity_minHeartRate, FormatUtils.toHeartRate(am.minHeartRate)));
			}
			if(am.avgPower != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_power, null, true));
				items.add(new DetailGridModel(R.string.activity_avgPower, FormatUtils.toPower(am.avgPower)));
				items.add(new DetailGridModel(R.string.activity_maxPower, FormatUtils.toPower(am.maxPower)));
				items.add(new DetailGridModel(R.string.activity_minPower, FormatUtils.toPower(am.minPower)));
			}
			// This group is gated only on avgVerticalOscillation, and the ground contact time and
			// steps rows come with it.
			if(am.avgVerticalOscillation != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_power, null, true));
				items.add(new DetailGridModel(R.string.activity_avgVerticalOscillation, FormatUtils.toCm(am.avgVerticalOscillation)));
				items.add(new DetailGridModel(R.string.activity_avgGroundContactTime, FormatUtils.toMillis(am.avgGroundContactTime)));
				items.add(new DetailGridModel(R.string.activity_steps, FormatUtils.toNum(am.steps)));
			}
			if(am.trainingEffect != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_power, null, true));
				items.add(new DetailGridModel(R.string.activity_trainingEffect, FormatUtils.toOneDigit(am.trainingEffect)));
				items.add(new DetailGridModel(R.string.activity_VO2Max, FormatUtils.toVO2Max(am.vo2Max)));
			}
			// The three cadence kinds are checked independently, so an activity with more than one
			// kind gets a cadence header for each.
			if(am.avgCadence != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_cadence, null, true));
				items.add(new DetailGridModel(R.string.activity_avgCadence, FormatUtils.toCadence(am.avgCadence)));
				items.add(new DetailGridModel(R.string.activity_maxCadence, FormatUtils.toCadence(am.maxCadence)));
			}
			if(am.avgDoubleCadence != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_cadence, null, true));
				items.add(new DetailGridModel(R.string.activity_avgDoubleCadence, FormatUtils.toRunCadence(am.avgDoubleCadence)));
				items.add(new DetailGridModel(R.string.activity_maxDoubleCadence, FormatUtils.toRunCadence(am.maxDoubleCadence)));
			}
			if(am.avgFractionalCadence != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_cadence, null, true));
				items.add(new DetailGridModel(R.string.activity_avgFractionalCadence, FormatUtils.toFracCadence(am.avgFractionalCadence)));
				items.add(new DetailGridModel(R.string.activity_maxFractionalCadence, FormatUtils.toFracCadence(am.maxFractionalCadence)));
			}
		} else {
			// Swim pool figures are gated on totalStrokes and efficiency figures on avgSwolf; the
			// best swolf and best efficiency rows use the minimum fields.
			if(am.swim.totalStrokes != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_pool, null, true));				
				items.add(new DetailGridModel(R.string.activity_strokes, FormatUtils.toNum(am.swim.totalStrokes)));
				items.add(new DetailGridModel(R.string.activity_poolLength, FormatUtils.toNum(am.swim.poolLength)));
				items.add(new DetailGridModel(R.string.activity_lenghts, FormatUtils.toNum(am.swim.totalLenghts)));
				items.add(new DetailGridModel(R.string.activity_activeLenghts, FormatUtils.toNum(am.swim.totalActiveLenghts)));
			}
			if(am.swim.avgSwolf != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_effectivity, null, true));
				items.add(new DetailGridModel(R.string.activity_swolf, FormatUtils.toNum(am.swim.avgSwolf)));
				items.add(new DetailGridModel(R.string.activity_bestSwolf, FormatUtils.toNum(am.swim.minSwolf)));
				items.add(new DetailGridModel(R.string.activity_efficiency, FormatUtils.toNum(am.swim.avgEfficiency)));
				items.add(new DetailGridModel(R.string.activity_bestEfficiency, FormatUtils.toNum(am.swim.minEfficiency)));
			}
			if(am.avgActivePace != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_pace, null, true));
				// The swim pace formatter takes no unit flag.
				items.add(new DetailGridModel(R.string.activity_activePace, FormatUtils.toShortSwimPace(am.avgActivePace)));
				items.add(new DetailGridModel(R.string.activity_bestPace, FormatUtils.toShortSwimPace(am.bestPace)));
			}
			if(am.avgCadence != Double.MIN_VALUE){
				items.add(new DetailGridModel(R.string.activity_cadence, null, true));
				items.add(new DetailGridModel(R.string.activity_avgCadence, FormatUtils.toCadence(am.avgCadence)));
				items.add(new DetailGridModel(R.string.activity_maxCadence, FormatUtils.toCadence(am.maxCadence)));
			}
		}
		
		
		TextView info_tv = (TextView)view.findViewById(R.id.info_tv);

		// A non-empty description adds a final row with title 0 and fills info_tv; otherwise
		// info_tv is hidden.
		if(am.description != null && am.description.length() > 0){
			items.add(new DetailGridModel(0, null, true));
			info_tv.setText(am.description);
		}else{
			info_tv.setVisibility(View.GONE);
		}
		
		DynamicTableView gv = (DynamicTableView)view.findViewById(R.id.info_dtv);
		// textScale is a percentage, so 100 gives a scale of 1.0 and 150 gives 1.5.
		gv.setTextScale(prefs.textScale / 100D);
		gv.setItems(items, R.layout.item_activity_detail_grid, prefs.metric);
	}
}
