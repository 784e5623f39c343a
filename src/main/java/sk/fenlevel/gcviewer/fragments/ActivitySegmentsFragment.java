/*
 * Shows one row per segment of the host's activity, each with name, distance, duration, speed and
 * pace, plus its own map child fragment. onCreateView fills the shared static view first.
 * onActivityCreated then reads the model and prefs from the host, which must implement
 * IActivityProvider and IPrefsProvider, and builds the rows.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.SegmentModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.LockableScrollView;

public class ActivitySegmentsFragment extends BaseSherlockFragment {
	/**
	 * Static, so the inflated layout outlives this instance; onCreateView detaches it from any old
	 * parent before it is replaced.
	 */
	private static View view;
	
	private LayoutInflater inflater;
	private ActivityModel am;
	private LinearLayout holder_ll;
	private LockableScrollView lsv;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.am = ((IActivityProvider)getActivity()).getActivity();
		this.prefs = ((IPrefsProvider)getActivity()).getPrefs();

		this.inflater = getActivity().getLayoutInflater();
		this.holder_ll = (LinearLayout)view.findViewById(R.id.holder_ll);
		
		for (int i=0; i < am.segments.size(); i++) {
			addSegment(am.segments.get(i));
		}
		
		this.lsv = (LockableScrollView)view.findViewById(R.id.lockable_sv);
	}
	
	private void addSegment(SegmentModel segment) {
		ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.item_segment_list, null);
		LinearLayout mapLayout = (LinearLayout)itemView.findViewById(R.id.map_ll);
		// Each map container gets an id from the segment hash, so the child fragment added below
		// goes into this row's container and not the first one with map_ll.
		mapLayout.setId(segment.hashCode());
		
		TextView nameTv = (TextView)itemView.findViewById(R.id.name_tv);
		nameTv.setText(segment.name);
		
		TextView distanceTv = (TextView)itemView.findViewById(R.id.distance_tv);
		distanceTv.setText(FormatUtils.toDistance(segment.distance, prefs.metric));
		
		TextView durationTv = (TextView)itemView.findViewById(R.id.duration_tv);
		durationTv.setText(FormatUtils.toDuration(segment.duration));

		// Distance/1000 over duration/3600: 5000 and 1800 give 5/0.5 = 10. A zero duration yields
		// Infinity, which makes the pace 0.
		double speed = (segment.distance/1000.0)/(segment.duration/3600.0);
		TextView speedTv = (TextView)itemView.findViewById(R.id.speed_tv);
		speedTv.setText(FormatUtils.toSpeed(speed, prefs.metric));
		
		TextView paceTv = (TextView)itemView.findViewById(R.id.pace_tv);
		// A speed of 10 gives a pace of 60/10 = 6.
		paceTv.setText(FormatUtils.toPace(60 / speed, prefs.metric));
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		SegmentMapFragment smf = new SegmentMapFragment();
		smf.setData(am, segment, prefs);
		ft.add(mapLayout.getId(), smf, "map"+segment.id);
		// commit only schedules the transaction, so itemView is already in holder_ll when the map
		// fragment is attached.
		ft.commit();

		holder_ll.addView(itemView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    // If inflation throws, the exception is dropped and the previous static view, possibly
	    // null, is returned.
	    try {
	        view = inflater.inflate(R.layout.fragment_activity_segments, container, false);
	    } catch (Exception e) { }
	    
	    return view;
	}
	
	/**
	 * lsv is only set once onActivityCreated has run; locking turns scrolling off.
	 */
	public void setLocked(boolean locked) {
		lsv.setScrollingEnabled(!locked);
	}
}
