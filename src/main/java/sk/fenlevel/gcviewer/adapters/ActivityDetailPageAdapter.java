/*
 * Holds the activity detail pages in its own fragment list, starting with the info page alone.
 * updateTrack appends the laps, graphs and segments pages once a track or swim laps exist, and
 * records the indexes of the graphs and segments pages. A lap click on the laps list goes through
 * lapClickListener to the graphs page, which gets the lap and is then shown.
 */
package sk.fenlevel.gcviewer.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.fragments.ActivityDetailFragment;
import sk.fenlevel.gcviewer.fragments.ActivityGraphsFragment;
import sk.fenlevel.gcviewer.fragments.ActivityInfoFragment;
import sk.fenlevel.gcviewer.fragments.ActivityLapsFragment;
import sk.fenlevel.gcviewer.fragments.ActivityLapsListFragment;
import sk.fenlevel.gcviewer.fragments.ActivitySegmentsFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.views.LockableViewPager;

/**
 * Pages of the activity detail: info first, then laps, graphs and segments once the track is loaded
 */
public class ActivityDetailPageAdapter extends FragmentPagerAdapter {

	private final ActivityModel am;
	private final FragmentActivity activity;
	private final LockableViewPager pager;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();
	/**
	 * Integer.MIN_VALUE means that page was not added.
	 */
	private int graphsPage = Integer.MIN_VALUE, segmentsPage = Integer.MIN_VALUE;

	private ActivityLapsListFragment.LapClickListener lapClickListener = new ActivityLapsListFragment.LapClickListener() {
		@Override
		public void onLapClick(int position, boolean zoomToLap) {
			// Does nothing when there is no graphs page to show the lap on.
			if (graphsPage != Integer.MIN_VALUE) {
				((ActivityGraphsFragment) fragments.get(graphsPage)).setSelectedLap(position, zoomToLap);
				pager.setCurrentItem(graphsPage);
			}
		}
	};

	public ActivityDetailPageAdapter(FragmentManager fm, ActivityModel am, FragmentActivity activity, LockableViewPager pager, ActivityDetailFragment parent) {
		super(fm);
		this.am = am;
		this.activity = activity;
		this.pager = pager;
		add(new ActivityInfoFragment(), R.string.pager_info);
	}

	private int add(Fragment fragment, int title) {
		fragments.add(fragment);
		titles.add(activity.getString(title));
		return fragments.size() - 1;
	}

	/**
	 * Adds the pages that need the track (or the swim laps)
	 */
	public void updateTrack() {
		// A single page means the extra pages were not added yet; any later call is ignored, while
		// a swim without laps stays at one page so a later call can still add them.
		if (fragments.size() > 1) return;
		if (am.isSwim) {
			if (am.swim != null && am.swim.laps.size() != 0) {
				add(new ActivityLapsListFragment(), R.string.pager_laps);
				add(new ActivityLapsFragment(), R.string.pager_graphs);
			}
		} else if (am.track2 != null) {
			add(new ActivityLapsListFragment(), R.string.pager_laps);
			graphsPage = add(new ActivityGraphsFragment(), R.string.pager_graphs);
			if (am.segments.size() != 0) segmentsPage = add(new ActivitySegmentsFragment(), R.string.pager_segments);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// a restored fragment replaces the cached one
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Pointing the list at the attached fragment lets lapClickListener's cast of
		// fragments.get(graphsPage) reach the one on screen, and a restored laps list gets the
		// listener again.
		fragments.set(position, fragment);
		if (fragment instanceof ActivityLapsListFragment) {
			((ActivityLapsListFragment) fragment).setOnLapClickListener(lapClickListener);
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		// The superclass calls this only when no fragment with this position's tag exists yet.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	public int getGraphsPage() {
		return graphsPage;
	}

	public int getSegmentsPage() {
		return segmentsPage;
	}
}
