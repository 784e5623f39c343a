/*
 * Hosts a two-page swipeable pager with a tab strip: page 0 shows FriendActivitiesFragment and
 * page 1 FriendsListFragment, with titles taken from string resources in onActivityCreated. The
 * pager, its adapter, the page listener and the tab strip are set up for each new view; after a
 * recreation the adapter gets the pages that the pager restores. The adapter creates each page
 * fragment once and keeps it in fragments for reuse.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.views.LockableViewPager;

public class FriendsFragment extends BaseSherlockFragment
{
	private LockableViewPager pager;
	private FriendsPagerAdapter pagerAdapter;
	private View view;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();
	private int selectedPage = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		titles.add(this.getString(R.string.friend_friend_activities));
		titles.add(this.getString(R.string.drawer_friends));

		pager = (LockableViewPager) view.findViewById(R.id.pager);
		pagerAdapter = new FriendsPagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int page)
			{
				// Remembers the visible page and rebuilds the options menu so that it matches
				// the page now shown.
				selectedPage = page;
				getActivity().supportInvalidateOptionsMenu();
			}
		});

		PagerTabStrip strip = PagerTabStrip.class.cast(view.findViewById(R.id.pts_main));
		strip.setTextSpacing(25);
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		strip.setTabIndicatorColor(this.getResources().getColor(R.color.title));
		strip.setDrawFullUnderline(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_friends, null);

		return view;
	}

	private class FriendsPagerAdapter extends FragmentStatePagerAdapter
	{
		private int size = 2;

		public FriendsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Class cls = null;

			switch (position)
			{
				case 0:
					cls = FriendActivitiesFragment.class;
					break;
				case 1:
					cls = FriendsListFragment.class;
					break;
			}

			Fragment fragment = null;
			try
			{
				// A page is created and appended when the list has no entry at its index yet; for
				// example, with an empty list getItem(0) sees size - 1 = -1 < 0 and creates it. A
				// failure in newInstance is printed and null is returned.
				int size = fragments.size();
				if (size - 1 < position)
				{
					fragment = (Fragment) cls.newInstance();
					fragments.add(fragment);
				}
				else
				{
					fragment = fragments.get(position);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return fragment;
		}

		@Override
		public int getCount()
		{
			// Fixed at two pages, matching the two switch cases and the two titles.
			return size;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles.get(position);
		}
	}
}
