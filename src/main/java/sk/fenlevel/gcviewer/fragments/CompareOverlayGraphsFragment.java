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

    public void addGraphs(ArrayList<ActivityModel> activities, ActivityModel deltaActivity) {
        this.activities = activities;
        this.deltaActivity = deltaActivity;

        if (ll != null) {
            ll.removeAllViews();

            clgs.clear();

            // track types: 0 elevation, 1 heart rate, 2 speed, 5 pace, 3 cadence,
            // 27 ground contact time, 28 vertical oscillation
            if (ActivityModel.hasAnyType(activities, 0) && prefs.graphElevation) addGraph(0);
            if (ActivityModel.hasAnyType(activities, 1) && prefs.graphHeartRate) addGraph(1);
            if (ActivityModel.hasAnyType(activities, 2) && prefs.graphSpeed) addGraph(2);
            if (ActivityModel.hasAnyType(activities, 5) && prefs.graphPace) addGraph(5);
            if (ActivityModel.hasAnyType(activities, 3) && prefs.graphCadence) addGraph(3);
            if (ActivityModel.hasAnyType(activities, 27) && prefs.graphGroundContactTime) addGraph(27);
            if (ActivityModel.hasAnyType(activities, 28) && prefs.graphVerticalOscillation) addGraph(28);

            int len = clgs.size();

            for(int i = 0; i < len; i++) {
                clgs.get(i).setTotalSize(Math.max(len - 1, 1));
            }
        }
    }

    private void addGraph(int type) {
        CompareLineGraph clg = new CompareLineGraph(getActivity());
        clg.setDelta(deltaActivity);
        clg.setActivities(activities, type, prefs.xType, prefs);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        ll.addView(clg, lp);
        clgs.add(clg);
        size++;
    }
}
