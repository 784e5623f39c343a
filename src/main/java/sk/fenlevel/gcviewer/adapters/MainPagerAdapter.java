/*
 * Holds a stack of fragment pages for a ViewPager, where opening a page pushes it and selecting an
 * earlier page drops every page after it. Two parallel lists store the fragments and a type code
 * for each, and the size field mirrors the fragment count and is what getCount reports. Because
 * the adapter registers itself as the pager's page-change listener, each selection also refreshes
 * the title of the fragment that ends up last. Scrolls and trims run on a Handler after a short
 * delay.
 */
package sk.fenlevel.gcviewer.adapters;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private final FragmentManager fm;
	private final ViewPager vp;
	private ArrayList<Fragment> fragments;
	private ArrayList<Integer> fragmentTypes;
	private int size = 0;
	private Handler handler;

	public MainPagerAdapter(FragmentManager fm, ViewPager vp) {
		super(fm);
		this.fm = fm;
		this.handler = new Handler();
		this.vp = vp;
		// Registering here means the adapter receives every page selection, and onPageSelected
		// depends on that to trim the stack.
		this.vp.setOnPageChangeListener(this);
		fragments = new ArrayList<Fragment>();
		fragmentTypes = new ArrayList<Integer>();
	}

	/**
	 * Pushes a page and scrolls to it. Nothing is added when the stack holds exactly one page and
	 * the new fragment is an AllActivitiesFragment, unless forcedAdd is true. A fragment the
	 * FragmentManager already holds under the same id is reused in place of the new instance.
	 */
	public void addFragment(BaseSherlockFragment fragment, boolean skipDelay, int type, boolean forcedAdd) {
		if (forcedAdd || fragments.size() != 1 || !fragment.getClass().equals(AllActivitiesFragment.class)) {
			final Fragment sf = fm.findFragmentById(fragment.getId()); 
			if (sf == null) fragments.add(fragment);
			else fragments.add(sf);			
			fragmentTypes.add(type);
			// size must be updated before notifyDataSetChanged, since the pager reads getCount
			// during that call.
			size = fragments.size();
			notifyDataSetChanged();

			if (skipDelay) vp.setCurrentItem(size - 1, true);
			else {
				// Waits 200 ms so the pager has picked up the new count before it scrolls to the
				// last page.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						vp.setCurrentItem(size - 1, true);
					}
				}, 200);
			}
		}
	}

	@Override
	public Fragment getItem(int pos) {
		// A position outside the list prints a stack trace and returns null instead of throwing.
		Fragment fragment = null;
		try {
			fragment = fragments.get(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public int getItemPosition(Object object) {
		// Fragments dropped from the list report POSITION_NONE so the pager removes their pages;
		// kept ones stay where they are.
		int index = this.fragments.indexOf(object);
		if (index >= 0) return POSITION_UNCHANGED;
		return POSITION_NONE;
	}

	@Override
	public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
		// Ignore it.
	}

	@Override
	public void onPageSelected(final int newPage) {
		// Example: with pages 0 to 3, selecting page 1 removes entries 3 and then 2 after 300 ms,
		// leaving size 2 and setting page 1's title.
		if (newPage < size - 1) {
			// drop all pages after the selected one
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					while (fragments.size() > newPage + 1) {
						fragments.remove(fragments.size() - 1);
						// Both lists are trimmed together so each fragment keeps the type at the
						// same index.
						fragmentTypes.remove(fragmentTypes.size() - 1);
					}
					size = fragments.size();
					Fragment sf = fragments.get(size - 1);
					// The title is set only when the fragment is attached, and every fragment is
					// cast to ITitleProvider here.
					if (sf.isAdded()) ((ITitleProvider) sf).setTitle();
					notifyDataSetChanged();
				}
			}, 300);
		}
		else {
			Fragment sf = fragments.get(size - 1);
			if (sf.isAdded()) ((ITitleProvider) sf).setTitle();
		}
	}

	public void onBack() {
		vp.setCurrentItem(vp.getCurrentItem() - 1, true);
	}

	public int getCurrentItem() {
		return vp.getCurrentItem();
	}

	public int getLastType() {
		return fragmentTypes.get(fragmentTypes.size()-1);
	}

	public int getCurrentType() {
		// The type of the page the pager is showing now, indexed by the pager's current position.
		return fragmentTypes.get(vp.getCurrentItem());
	}

	/**
	 * Returns the live list, so changes made by the caller change the adapter's types as well.
	 */
	public ArrayList<Integer> getTypes() {
		return fragmentTypes;
	}

}
