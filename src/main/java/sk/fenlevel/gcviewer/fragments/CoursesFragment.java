/*
 * Lists the courses stored for the current account and opens a filtered list of activities when a
 * course is tapped. onActivityCreated binds an adapter to an empty list and starts a background
 * load. The load reads the courses from the database, fills the list on the UI thread, and
 * restores the scroll position saved with the instance state.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.CoursesArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.CourseModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class CoursesFragment extends BaseSherlockFragment implements AdapterView.OnItemClickListener, ITitleProvider {
    private View v;
    private long accountId;
    private ArrayList<CourseModel> models;
    private CoursesArrayAdapter caa;
    private ListView lv;
    private int initScrollPosition = 0;
    private int initScrollPositionTop = 0;

    /**
     * This method needs the view from onCreateView, because it looks up the list view inside it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        accountId = ((IAccountProvider)getActivity()).getAccountId();

        if (savedInstanceState != null) {
            initScrollPosition = savedInstanceState.getInt("scrollPosition");
            initScrollPositionTop = savedInstanceState.getInt("scrollPositionTop");
        }

        models = new ArrayList<CourseModel>();

        // The adapter wraps the models list itself, so LoadTask only adds to models and notifies
        // the adapter.
        caa = new CoursesArrayAdapter(getActivity(), 0, models);

        lv = (ListView) v.findViewById(R.id.courses_lv);
        lv.setAdapter(caa);
        lv.setOnItemClickListener(this);

        TaskUtils.startTask(new LoadTask());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_courses, container, false);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the first visible row and its pixel offset from the top (0 when no row is shown),
        // so the list can return to the exact scroll position.
        outState.putInt("scrollPosition", lv.getFirstVisiblePosition());
        View v = lv.getChildAt(0);
        outState.putInt("scrollPositionTop", (v == null) ? 0 : v.getTop());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Builds a query with this course's id and passes it, the course name and the current
        // prefs to a new AllActivitiesFragment. The activity then adds that fragment.
        CourseModel cm = caa.getItem(i);

        Bundle bundle = new Bundle();

        QueryModel qm = new QueryModel();
        qm.addParam("courseId", cm.id);

        bundle.putString("courseName", cm.name);
        bundle.putParcelable("query", qm);
        bundle.putSerializable("prefs", ((IPrefsProvider)getActivity()).getPrefs());

        AllActivitiesFragment fragment = new AllActivitiesFragment();
        fragment.setArguments(bundle);

        ((ActivitiesActivity)getActivity()).addFragment(fragment, true, ActivitiesActivity.ACTION_ALL_ACTIVITIES);
    }

    @Override
    public void setTitle() {
        setHeader(getString(R.string.activityTitle_courses), null);
    }

    /**
     * Reads the account's courses off the UI thread. The results are applied to the adapter in
     * onPostExecute, which runs on the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        ArrayList<CourseModel> items;

        @Override
        protected Void doInBackground(Void... voids) {
            DB database = DB.initialize(GCViewerApp.getInstance());
            items = database.getCourses(accountId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            models.addAll(items);

            caa.notifyDataSetChanged();

            // The saved position is applied only after the rows exist.
            lv.setSelectionFromTop(initScrollPosition, initScrollPositionTop);

            // Reset so a later load starts from the top instead of the old saved position.
            initScrollPosition = 0;
            initScrollPositionTop = 0;

            super.onPostExecute(aVoid);
        }
    }
}
