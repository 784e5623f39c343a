/*
 * Robolectric tests that settings changed on the preference screen reach the activity list and
 * detail. listed syncs a Garmin account's activities and opens the account. openSettings clicks
 * the drawer entry, pauses and stops the account's activity, and builds SettingsActivity from the
 * queued intent. tap clicks a preference's row, and back finishes Settings and restarts the
 * account screen. After a tap the tests read prefs() for the stored value, then wait for the list
 * to redraw with it, and in the first test the detail as well.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import sk.fenlevel.gcviewer.fragments.ActivityInfoFragment;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	/** Syncs, then opens the account from the launcher and waits for the list's first row. */
	private ActivityController<ActivitiesActivity> listed() throws Exception {
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		// The controller is returned so that openSettings and back can drive its lifecycle.
		ActivityController<ActivitiesActivity> controller = openAccount();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.activities_rv);
		waitFor(() -> list.getChildCount() > 0);
		return controller;
	}

	/** Opens Settings from the drawer, the account's screen stopped under it, and returns its preferences. */
	private PreferenceFragment openSettings(ActivityController<ActivitiesActivity> controller) {
		clickDrawerItem(controller.get(), R.string.drawer_settings);
		Intent settingsIntent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		// The account screen is paused and stopped before Settings is built, so back can restart
		// it the way returning from Settings does.
		controller.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference's row, as a user does. */
	private static void tap(PreferenceFragment fragment, String key) {
		ListView prefsList = (ListView) fragment.getView().findViewById(android.R.id.list);
		Preference preference = fragment.findPreference(key);
		// Rows are matched to the Preference by identity and each match is clicked; a key with no
		// row clicks nothing.
		for (int i = 0; i < prefsList.getAdapter().getCount(); i++) {
			if (prefsList.getAdapter().getItem(i) == preference) prefsList.performItemClick(null, i, i);
		}
	}

	/** Closes Settings and brings the account's screen back. */
	private static void back(PreferenceFragment fragment, ActivityController<ActivitiesActivity> controller) {
		// finish only marks Settings as finishing; the account controller is then started and
		// resumed.
		fragment.getActivity().finish();
		controller.start().resume();
	}

	@Test
	public void unitsSwitchedInSettingsTurnKilometresIntoMilesOnTheListAndTheDetail() throws Exception {
		ActivityController<ActivitiesActivity> controller = listed();
		ActivitiesActivity activities = controller.get();
		RecyclerView list = (RecyclerView) activities.findViewById(R.id.activities_rv);
		// (?s) lets the dot match the newlines in the row text; a digit, a point and two digits
		// before km is the distance format expected.
		assertTrue(text(list.getChildAt(0)).matches("(?s).*\\d\\.\\d\\dkm.*"));

		PreferenceFragment fragment = openSettings(controller);
		// Every key must exist on the screen, and the assertion message names any that is missing.
		for (String key : new String[] {"units_metric", "map_type", "time_offset", "lap_dist", "smooth_elevation", "smooth_heartRate", "smooth_speed", "smooth_cadence",
				"smooth_power", "smooth_verticalOscillation", "smooth_groundContactTime", "graphs_elevation", "graphs_elevation_grade", "graphs_heart_rate", "graphs_speed", "graphs_pace",
				"graphs_cadence", "graphs_power", "graphs_vertical_oscillation", "graphs_ground_contact_time", "graphs_temperature", "graphs_hr_max", "graphs_hr_zone", "trainingPlan_notifiations"}) {
			assertNotNull(key, fragment.findPreference(key));
		}
		tap(fragment, "units_metric");
		// One tap on this row must turn the stored metric setting off.
		assertFalse(prefs().metric);
		back(fragment, controller);

		// The same pattern with mi, once the resumed list has redrawn.
		waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0)).matches("(?s).*\\d\\.\\d\\dmi.*"));
		list.getChildAt(0).performClick();
		Intent detailIntent = shadowOf(activities).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		// The prefs extra that the list passes to the detail must carry the switched unit.
		assertFalse(((PrefsModel) detailIntent.getSerializableExtra("prefs")).metric);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent).setup().get();
		// Detail pages load later, so the info fragment is searched until its text shows miles.
		waitFor(() -> {
			for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().findFragmentById(R.id.detail_fr).getChildFragmentManager().getFragments()) {
				if (f instanceof ActivityInfoFragment && f.getView() != null && text(f.getView()).matches("(?s).*\\d\\.\\d\\dmi.*")) return true;
			}
			return false;
		});
	}

	@Test
	public void aTimeOffsetSetInSettingsShiftsTheDatesOfTheList() throws Exception {
		ActivityController<ActivitiesActivity> controller = listed();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.activities_rv);
		// The first row's begin time in milliseconds, read from the rows of the current fragment.
		long start = rows(current(controller.get())).get(0).getModel().beginTimeLong;
		// Month, day and year on three lines, as the row's date field shows them, formatted in the
		// default zone.
		SimpleDateFormat format = new SimpleDateFormat("MMM\ndd\nyyyy");
		assertEquals(format.format(new Date(start)), ((TextView) list.getChildAt(0).findViewById(R.id.date_tv)).getText().toString());

		PreferenceFragment fragment = openSettings(controller);
		tap(fragment, "time_offset");
		// The dialog position for the value 10 is looked up in the values array rather than fixed.
		chooseInDialog(Arrays.asList(fragment.getResources().getStringArray(R.array.settings_time_offset_values)).indexOf("10"));
		assertEquals(10, prefs().timeOffset);
		back(fragment, controller);

		// Ten hours is 36,000,000 ms added to the start, and the row must show the date of that
		// shifted time.
		String shifted = format.format(new Date(start + 10 * 3600000L));
		waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.date_tv)).getText().toString().equals(shifted));
	}
}
