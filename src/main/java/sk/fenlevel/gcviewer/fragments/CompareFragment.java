/*
 * Shows a comparison of the activities whose ids the host activity supplies, in a pager with info
 * cards, overlaid graphs and a map. A LoadTask reads each activity from the local database in the
 * background and adds an info card as each one arrives. Track data is then fetched one activity at
 * a time with TrackLoadTask, and each completion starts the next through onTaskComplete. Only
 * after the last track arrives does the pager grow from one page to three and draw the graphs. The
 * loaders, the adapter, the menu handlers and the delta listener share activities, loading,
 * infoIndex and deltaActivity, and the fragment is retained so these outlive recreation.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IIDsProvider;
import sk.fenlevel.gcviewer.components.ITaskListener;
import sk.fenlevel.gcviewer.components.TrackLoadTask;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.LineGraph;
import sk.fenlevel.gcviewer.views.LockableViewPager;

public class CompareFragment extends BaseSherlockFragment implements ITaskListener,
        SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Menu item ids must differ from each other because onOptionsItemSelected dispatches on them;
	 * this one opens the info-field picker on the info page.
	 */
	private static final int MENU_INFO_FIELDS = 2;

    /**
     * Called when an info card is tapped, with the activity the others are measured against, or
     * null to drop the current reference.
     */
    public static interface SelectDeltaListener {
        public void selectDelta(ActivityModel am);
    }

	private View rootView;
	/**
	 * Database ids of the activities to compare, taken from the host in onActivityCreated; their
	 * order sets the order of the cards and their colors.
	 */
	private long ids[];
	/**
	 * True while swiping between pages is disabled.
	 */
	private boolean locked = false;
	/**
	 * Activities in id order, filled by LoadTask; the map page is handed this same list.
	 */
	private ArrayList<ActivityModel> activities;
	/**
	 * Page fragments by position, used by the adapter as its cache; after recreation it is
	 * refilled from the child fragment manager.
	 */
	private ArrayList<Fragment> fragments;
	private ComparePagerAdapter cpa;
	// the adapter's page count, kept with the retained fragment: a recreated view gets a new adapter
	private int size = 1;
	/**
	 * Count of track loads started; it equals activities.size() once all tracks are in, and
	 * several methods use that equality as the fully loaded test.
	 */
	private int loading = 0;
	/**
	 * Page now shown; onCreateOptionsMenu picks its items from it.
	 */
	private int selectedPage = 0;
	private LockableViewPager lvp;
    private static final int MENU_X_TYPE = 1;
	private static final int MENU_LOCK = 0;
    /**
     * Position of the next info card, which sets its color; it is reset to 0 before every rebuild
     * so colors stay matched to activities.
     */
    private int infoIndex = 0;
    private SwipeRefreshLayout mPtrLayout;
    /**
     * Reference activity that the other cards are compared against, or null to show plain values.
     */
    private ActivityModel deltaActivity;
    private SelectDeltaListener listener = new SelectDeltaListener() {
        @Override
        public void selectDelta(ActivityModel am) {
            // Does nothing until every track is loaded; then it rebuilds all cards in activity
            // order with the new reference and redraws the overlay graphs.
            if (loading == activities.size()) {
                infoIndex = 0;
                deltaActivity = am;
                CompareInfoFragment cif = (CompareInfoFragment) cpa.getItem(0);
                cif.clear();
                for (int i = 0; i < activities.size(); i++) {
                    CompareFragment.this.onActivityLoaded(activities.get(i));
                }
                CompareOverlayGraphsFragment cogf = (CompareOverlayGraphsFragment) cpa.getItem(1);
                cogf.addGraphs(activities, deltaActivity);
            }
        }
    };

    /**
     * Dialog checkbox states, indexed like the dialog's options and like the prefs fields written
     * back on OK.
     */
    private boolean itemsCheckeds[];

    public CompareFragment() {
		activities = new ArrayList<>();
		fragments = new ArrayList<>();
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("activity","created");
		// Retaining the instance keeps the loaded activities and load progress across a
		// configuration change.
		setRetainInstance(true);     

		ids = ((IIDsProvider) getActivity()).getIDs();		
		
		lvp = (LockableViewPager) rootView.findViewById(R.id.pager);
		cpa = new ComparePagerAdapter(getChildFragmentManager());
		lvp.setAdapter(cpa);
		// A limit of 10 exceeds the three pages, so the pager does not destroy pages while the
		// user swipes.
		lvp.setOffscreenPageLimit(10);
		lvp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
			@Override
			public void onPageSelected(int page) {
				selectedPage = page;
				// The menu items depend on the page, so the menu is rebuilt on every page change.
				getActivity().supportInvalidateOptionsMenu();
			}				
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}				
			@Override
			public void onPageScrollStateChanged(int arg0) {	
			}
		});
		PagerTabStrip strip = PagerTabStrip.class
				.cast(rootView.findViewById(R.id.pts_main));
		strip.setTextSpacing(25);
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		strip.setTabIndicatorColor(getResources().getColor(R.color.title));
		strip.setDrawFullUnderline(false);
		
		if (savedInstanceState == null) {
			LoadTask lt = new LoadTask();
			// started once the pager has laid out its info page, which the loaded cards go to
			lvp.post(() -> TaskUtils.startTask(lt));
		} else {
			// After a rotation the pager shows the pages that the child manager restored: they take
			// the old pages' place and get what was loaded once they are laid out.
			fragments.clear();
			fragments.addAll(getChildFragmentManager().getFragments());
			// A size of 3 means the graphs were already shown, so the restored map page at index 2
			// exists and must be given the activity list again.
			if (size == 3) {
				((CompareMapFragment) fragments.get(2)).setActivities(activities);
			}
			// Redraws the cards and graphs with the previous reference; selectDelta ignores the
			// call if tracks were still loading.
			lvp.post(() -> listener.selectDelta(deltaActivity));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The graph page offers the x-axis and lock toggles; the info page offers the field picker
		// only after all tracks are loaded and at least one activity exists.
		if (selectedPage == 1) {
            menu.add(Menu.NONE, MENU_X_TYPE, Menu.NONE, "")
                    .setIcon((prefs.xType == LineGraph.X_TYPE_TIME) ? R.drawable.ic_graph_by_time : R.drawable.ic_graph_by_distance)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, "Lock")
                    .setIcon(locked ? R.drawable.ic_lock : R.drawable.ic_unlock)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (selectedPage == 0 && loading == activities.size()
				&& activities.size() != 0) {
			menu.add(Menu.NONE, MENU_INFO_FIELDS, Menu.NONE, R.string.menu_graphTypes)
            .setIcon(R.drawable.ic_graph_type)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LOCK:
			locked = !locked;
			// While locked, the pager no longer pages on swipes.
			lvp.setPagingEnabled(locked ? false : true);
			getActivity().supportInvalidateOptionsMenu();
			break;
		case MENU_X_TYPE:			
			// Flips the x-axis between time and distance, saves the choice and redraws the overlay
			// with the same reference.
			prefs.xType = (prefs.xType == LineGraph.X_TYPE_TIME ? LineGraph.X_TYPE_DISTANCE : LineGraph.X_TYPE_TIME);
			prefs.updateXType(getActivity());
			getActivity().supportInvalidateOptionsMenu();
			CompareOverlayGraphsFragment cogf = (CompareOverlayGraphsFragment) cpa.getItem(1);			
			cogf.addGraphs(activities,deltaActivity);
			break;
		case MENU_INFO_FIELDS:
			// The options, the checked flags and the prefs fields are matched by index, so
			// options[k], itemsCheckeds[k] and the k-th prefs field all name the same measure; for
			// example, index 3 is active pace in each.
			final String[] options = new String[]{
					getString(R.string.activity_duration),
					getString(R.string.activity_distance),
					getString(R.string.activity_calories),
					getString(R.string.activity_activePace),
					getString(R.string.activity_bestPace),
					getString(R.string.activity_avgSpeed),
					getString(R.string.activity_avgMovingSpeed),
					getString(R.string.activity_maxSpeed),
					getString(R.string.activity_elevationGain),
					getString(R.string.activity_elevationLoss),
					getString(R.string.activity_minElevation),
					getString(R.string.activity_maxElevation),
					getString(R.string.activity_avgHeartRate),
					getString(R.string.activity_maxHeartRate),
					getString(R.string.activity_minHeartRate)
			};					
			itemsCheckeds = new boolean[]{
				prefs.compareDuration,
				prefs.compareDistance,
				prefs.compareCalories,
				prefs.compareActivePace,
				prefs.compareBestPace,
				prefs.compareAvgSpeed,
				prefs.compareAvgMovingSpeed,
				prefs.compareMaxSpeed,
				prefs.compareElevationGain,
				prefs.compareElevationLoss,
				prefs.compareMinElevation,
				prefs.compareMaxElevation,
				prefs.compareAvgHeartRate,
				prefs.compareMaxHeartRate,
				prefs.compareMinHeartRate
			};		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.menu_graphTypes);			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Prefs change only on OK, so dismissing the dialog any other way leaves them
					// as they were.
					prefs.compareDuration = itemsCheckeds[0];
					prefs.compareDistance = itemsCheckeds[1];
					prefs.compareCalories = itemsCheckeds[2];
					prefs.compareActivePace = itemsCheckeds[3];
					prefs.compareBestPace = itemsCheckeds[4];
					prefs.compareAvgSpeed = itemsCheckeds[5];
					prefs.compareAvgMovingSpeed = itemsCheckeds[6];
					prefs.compareMaxSpeed = itemsCheckeds[7];
					prefs.compareElevationGain = itemsCheckeds[8];
					prefs.compareElevationLoss = itemsCheckeds[9];
					prefs.compareMinElevation = itemsCheckeds[10];
					prefs.compareMaxElevation = itemsCheckeds[11];
					prefs.compareAvgHeartRate = itemsCheckeds[12];
					prefs.compareMaxHeartRate = itemsCheckeds[13];
					prefs.compareMinHeartRate = itemsCheckeds[14];
					prefs.updateCompareInfo(getActivity());
                    // Rebuilds every card so the new field set takes effect; infoIndex restarts at
                    // 0 so the colors stay the same.
                    infoIndex = 0;
                    CompareInfoFragment cif = (CompareInfoFragment) cpa.getItem(0);
                    cif.clear();
                    for (int i = 0; i < activities.size(); i++) {
                        onActivityLoaded(activities.get(i));
                    }
				}
			});
			builder.setMultiChoiceItems(options, itemsCheckeds, new DialogInterface.OnMultiChoiceClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					itemsCheckeds[which] = isChecked;					
				}
			});
			builder.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_compare, container, false);
        mPtrLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mPtrLayout.setOnRefreshListener(this);

        return rootView;
	}

    @Override
    public void onRefresh() {
    }

    /**
     * Called once all activities have been read; the spinner shows while the tracks load one after
     * another.
     */
    public void onActivitiesLoaded() {
        mPtrLayout.setRefreshing(true);
		loadNextActivity();		
	}
	
	/**
	 * Stops the chain if the fragment is detached. For 3 activities, loading goes 0, 1, 2, 3 as
	 * tasks start. The call that follows the third completion finds loading == 3 and finishes.
	 * With no activities, the first call finishes at once.
	 */
	private void loadNextActivity() {
		if (getActivity() == null) {
			return;
		}
		if (loading == activities.size()) {
			getActivity().supportInvalidateOptionsMenu();
			updateGraphs();
            mPtrLayout.setRefreshing(false);
            mPtrLayout.setEnabled(false);
		} else {
			TrackLoadTask tlt = new TrackLoadTask(
					((IAccountProvider) getActivity()).getAccountType(),
					activities.get(loading), this, getActivity(), null);
			TaskUtils.startTask(tlt);
			// The count rises after each start, so the finish branch runs only on the call that
			// follows the last task's completion.
			loading++;
		}
	}
	
	/**
	 * Grows the pager to three pages before page 1 is fetched and handed the activities.
	 */
	private void updateGraphs() {
		cpa.showGraphs();		
		CompareOverlayGraphsFragment cogf = (CompareOverlayGraphsFragment) cpa.getItem(1);
		cogf.addGraphs(activities, deltaActivity);
	}
	
	/**
	 * Runs the database reads off the main thread. Each activity is published as soon as it is
	 * read so its card appears at once, and the whole set is reported on completion.
	 */
	private class LoadTask extends AsyncTask<Void, ActivityModel, Void> {
		ActivityModel activity;
	
		@Override
		protected Void doInBackground(Void... params) {

			DB database = DB
					.initialize(GCViewerApp.getInstance());

			for (int i = 0; i < ids.length; i++) {

				activity = database.getActivity(ids[i], prefs);
				// The card is added through onProgressUpdate on the main thread, while the list
				// append below happens here.
				publishProgress(activity);

				activities.add(activity);
			}

			return null;
		}	

		@Override
		protected void onProgressUpdate(ActivityModel... values) {
			onActivityLoaded(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The track loading starts only after every activity has been read, so the loading
			// counter runs over the full list.
			onActivitiesLoaded();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Appends one card to the info page. Each call raises infoIndex, so cards added after a reset
	 * must follow the order of activities to keep colors consistent.
	 */
	public void onActivityLoaded(ActivityModel activityModel) {
        if (getActivity() == null) {
            return;
        }
		CompareInfoFragment cif = (CompareInfoFragment) cpa.getItem(0);
		cif.addInfo(activityModel, infoIndex, deltaActivity, listener);
        infoIndex++;
	}
	
	/**
	 * Serves the info, graphs and map pages but reports only size of them. Fragments come from the
	 * outer fragments cache rather than from the pager's saved state.
	 */
	private class ComparePagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Class> fragmentClasses;
		private ArrayList<String> fragmentTitles;

		public ComparePagerAdapter(FragmentManager fm) {
			super(fm);
			
			fragmentClasses = new ArrayList<>();
			fragmentTitles = new ArrayList<>();			
			
			// order matters: pages are fetched by index (0 = info, 1 = graphs)
			fragmentClasses.add(CompareInfoFragment.class);
			fragmentClasses.add(CompareOverlayGraphsFragment.class);
			fragmentClasses.add(CompareMapFragment.class);						
			
			fragmentTitles.add(getString(R.string.pager_info));
			fragmentTitles.add(getString(R.string.pager_graphs));
			fragmentTitles.add(getString(R.string.menu_map).toUpperCase());
		}
		
		/**
		 * Called after all tracks load; it exposes the graphs and map pages.
		 */
		public void showGraphs() {
			size = 3;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Class cls = fragmentClasses.get(position);
			Fragment fragment = null;
			try {
				// A new fragment is appended rather than stored at its index, so pages must first
				// be requested in index order. For example, with an empty cache getItem(0) creates
				// page 0 and stores it, and a second getItem(0) returns that same fragment.
				if (fragments.size() - 1 < position) {
					fragment = (Fragment) cls.newInstance();			
					fragments.add(fragment);
					if (cls.equals(CompareMapFragment.class)) {
                        ((CompareMapFragment) fragment).setActivities(activities);
					}
				} else {
					fragment = fragments.get(position);
				}
				return fragment;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// This is 1 until showGraphs sets it to 3.
			return size;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitles.get(position);
		}
	}

	@Override
	public void onTaskProgress(AsyncTask task) {
	}

	/**
	 * Each finished track load starts the next one.
	 */
	@Override
	public void onTaskComplete(AsyncTask task) {
		loadNextActivity();		
	}
}
