/*
 * Shows one CompareLineGraph per enabled data type, stacked in a vertical layout, each overlaying
 * all compared activities against an optional delta activity. The view must exist before addGraphs
 * can build graphs; until then addGraphs only stores its arguments.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.views.CompareLineGraph;
import sk.fenlevel.gcviewer.views.LineGraph;

public class CompareOverlayGraphsFragment extends BaseSherlockFragment {
    private int offset = 0;
    private int size = 0;
    private View v;
    private LinearLayout ll;
    private ActivityModel deltaActivity;
    private ArrayList<ActivityModel> activities;
    private ArrayList<CompareLineGraph> clgs = new ArrayList<CompareLineGraph>();
    private LayoutInflater li;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        li = inflater;
        v = li.inflate(R.layout.fragment_compare_graphs, null);

        ll = (LinearLayout) v.findViewById(R.id.info_ll);
        ll.removeAllViews();

        return v;
    }

    /**
     * Rebuilds the graphs from scratch. A type gets a graph only if at least one activity has data
     * for it and its preference is on, in the fixed order elevation, heart rate, speed, pace,
     * cadence, ground contact time and vertical oscillation. The fields are set first because
     * addGraph reads them.
     */
    public void addGraphs(ArrayList<ActivityModel> activities, ActivityModel deltaActivity) {
        this.activities = activities;
        this.deltaActivity = deltaActivity;

        if (ll != null) {
            ll.removeAllViews();

            clgs.clear();

            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_ELEVATION) && prefs.graphElevation) addGraph(LineGraph.TYPE_ELEVATION);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_HEART_RATE) && prefs.graphHeartRate) addGraph(LineGraph.TYPE_HEART_RATE);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_SPEED) && prefs.graphSpeed) addGraph(LineGraph.TYPE_SPEED);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_PACE) && prefs.graphPace) addGraph(LineGraph.TYPE_PACE);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_CADENCE) && prefs.graphCadence) addGraph(LineGraph.TYPE_CADENCE);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_GROUND_CONTACT_TIME) && prefs.graphGroundContactTime) addGraph(LineGraph.TYPE_GROUND_CONTACT_TIME);
            if (ActivityModel.hasAnyType(activities, LineGraph.TYPE_VERTICAL_OSCILLATION) && prefs.graphVerticalOscillation) addGraph(LineGraph.TYPE_VERTICAL_OSCILLATION);

            int len = clgs.size();

            for(int i = 0; i < len; i++) {
                // Each graph is told the count minus one, but at least 1: three graphs get 2, and
                // one graph gets 1.
                clgs.get(i).setTotalSize(Math.max(len - 1, 1));
            }
        }
    }

    private void addGraph(int type) {
        CompareLineGraph clg = new CompareLineGraph(getActivity());
        clg.setDelta(deltaActivity);
        clg.setActivities(activities, type, prefs.xType, prefs);
        // Zero height with weight 1 gives every graph an equal share of the layout's height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        ll.addView(clg, lp);
        clgs.add(clg);
        size++;
    }
}
