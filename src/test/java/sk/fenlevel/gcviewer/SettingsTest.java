package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sk.fenlevel.gcviewer.fragments.ActivityInfoFragment;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	@Test
	public void unitsSwitchedInSettingsTurnKilometresIntoMilesOnTheListAndTheDetail() throws Exception {
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ActivityController<ActivitiesActivity> controller = openAccount();
		ActivitiesActivity activities = controller.get();
		RecyclerView list = (RecyclerView) activities.findViewById(R.id.activities_rv);
		waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0)).matches("(?s).*\\d\\.\\d\\dkm.*"));

		clickDrawerItem(activities, R.string.drawer_settings);
		Intent settingsIntent = shadowOf(activities).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		controller.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		for (String key : new String[] {"units_metric", "map_type", "time_offset", "lap_dist", "smooth_elevation", "smooth_heartRate", "smooth_speed", "smooth_cadence",
				"smooth_power", "smooth_verticalOscillation", "smooth_groundContactTime", "graphs_elevation", "graphs_elevation_grade", "graphs_heart_rate", "graphs_speed", "graphs_pace",
				"graphs_cadence", "graphs_power", "graphs_vertical_oscillation", "graphs_ground_contact_time", "graphs_temperature", "graphs_hr_max", "graphs_hr_zone", "trainingPlan_notifiations"}) {
			assertNotNull(key, fragment.findPreference(key));
		}
		ListView prefsList = (ListView) fragment.getView().findViewById(android.R.id.list);
		Preference units = fragment.findPreference("units_metric");
		for (int i = 0; i < prefsList.getAdapter().getCount(); i++) {
			if (prefsList.getAdapter().getItem(i) == units) prefsList.performItemClick(null, i, i);
		}
		assertFalse(prefs().metric);
		settings.finish();
		controller.start().resume();

		waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0)).matches("(?s).*\\d\\.\\d\\dmi.*"));
		list.getChildAt(0).performClick();
		Intent detailIntent = shadowOf(activities).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		assertFalse(((PrefsModel) detailIntent.getSerializableExtra("prefs")).metric);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent).setup().get();
		waitFor(() -> {
			for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().findFragmentById(R.id.detail_fr).getChildFragmentManager().getFragments()) {
				if (f instanceof ActivityInfoFragment && f.getView() != null && text(f.getView()).matches("(?s).*\\d\\.\\d\\dmi.*")) return true;
			}
			return false;
		});
	}
}
