/*
 * Base fragment that keeps a PrefsModel and tracks changes to the default SharedPreferences. Prefs
 * come from a prefs argument, else from an IPrefsProvider activity, else from the stored settings;
 * each later preference change replaces them with a fresh read. Subclasses override onUnitsChange
 * to redraw when units or the time offset change.
 */
package sk.fenlevel.gcviewer.components;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class BaseSherlockFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected PrefsModel prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPrefs();
		// Registered for the fragment's whole life, so a change made in SettingsActivity, while this
		// fragment is paused under it, still reaches it.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If neither source gave prefs in onCreate they are tried again, then read from the stored
		// settings, so prefs are set from here on.
		if (prefs == null) {
			loadPrefs();
		}
		if (prefs == null) {
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(getActivity()));
		}
	}

	private void loadPrefs() {
		Bundle args = getArguments();
		if (args != null && args.containsKey("prefs")) {
			prefs = (PrefsModel) args.getSerializable("prefs");
		} else if (getActivity() instanceof IPrefsProvider) {
			prefs = ((IPrefsProvider) getActivity()).getPrefs();
		}
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key rebuilds prefs from storage, replacing prefs that came from an argument or the
		// activity.
		prefs = PrefsModel.fromSharedPrefs(sharedPreferences);
		if ("units_metric".equals(key) || "time_offset".equals(key)) {
			// the cached list models hold values made with the old setting
			ActivityModel.resetCache();
			onUnitsChange();
		}
	}

	protected void onUnitsChange() {
	}

	/**
	 * Does nothing unless the host is an AppCompatActivity with a support action bar.
	 */
	protected void setHeader(String title, String subtitle) {
		if (!(getActivity() instanceof AppCompatActivity)) {
			return;
		}
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (ab != null) {
			ab.setTitle(title);
			ab.setSubtitle(subtitle);
		}
	}
}
