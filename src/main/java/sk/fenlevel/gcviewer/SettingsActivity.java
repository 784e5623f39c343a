/*
 * Shows the preference screen from R.xml.preferences in this activity, with the up arrow closing
 * it.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;

public class SettingsActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.drawer_settings);

		if (savedInstanceState == null) {
			// PreferenceFragment is a framework fragment, so it goes through getFragmentManager
			// rather than the support manager; the null check keeps a recreated activity from
			// adding a second copy.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
