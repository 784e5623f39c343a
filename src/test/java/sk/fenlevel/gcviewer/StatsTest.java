/*
 * Drives the statistics screen under Robolectric and checks the workout count and distance labels
 * it shows. The screen is opened either from the drawer or from a multi-selection in the activity
 * list. Each test then changes the category, grouping, graph types or date range through the
 * fragment's menu and dialogs. Every change is followed by idle or waitFor, because the totals are
 * recomputed in the background and the labels change only afterwards. One test feeds StatsGraph
 * directly to check its computed values and week labels. Another destroys the screen before its
 * queued loads run.
 */
package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.StatsFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.StatsGraph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The statistics (J7): from the drawer and from the list, with category, group-by, graph types and date ranges. */
public class StatsTest extends AppTest {

	/**
	 * Reads a label's current text from the stats activity; the tests compare it with strings such
	 * as "#2" for the workout count.
	 */
	private static String text(StatsActivity stats, int id) {
		return ((TextView) stats.findViewById(id)).getText().toString();
	}

	private static StatsFragment fragment(StatsActivity stats) {
		// The statistics live in the fragment with id stats_fr, and its options menu is what the
		// tests drive with RoboMenuItem ids.
		return (StatsFragment) stats.getSupportFragmentManager().findFragmentById(R.id.stats_fr);
	}

	/** Sets a custom date range (months from 0) in the date-range dialog. */
	private static void pickRange(StatsActivity stats, int y1, int m1, int d1, int y2, int m2, int d2) {
		// Menu item 0 opens the date-range dialog; idle lets it be shown before getLatestDialog
		// picks it up.
		fragment(stats).onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Switches the dialog to a custom range so that the start and end pickers inside
		// dateRange1_in are what gets applied.
		dialog.findViewById(R.id.dateCustom_btn).performClick();
		View range = dialog.findViewById(R.id.dateRange1_in);
		((DatePicker) range.findViewById(R.id.start_dp)).updateDate(y1, m1, d1);
		((DatePicker) range.findViewById(R.id.end_dp)).updateDate(y2, m2, d2);
		// The positive button applies the range, and idle runs the reload it starts so callers can
		// then wait on the labels.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void drawerStatsShowTotalsByCategoryGroupAndGraphTypes() throws Exception {
		// The synced account holds two activities, which is why the totals are expected to read
		// "#2".
		ActivitiesActivity activity = openSyncedAccount();
		activity.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(ActivitiesActivity.ACTION_STATS));
		// The drawer click only records an intent, so the test builds StatsActivity from that next
		// started intent itself.
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> text(stats, R.id.num_tv).equals("#2"));
		double distance = 0;
		// The expected distance sums every activity the database returns for an empty query,
		// formatted with the same metric preference the screen uses.
		for (ActivityModel am : db.getActivities(new QueryModel(), prefs(), 0)) distance += am.distance;
		assertEquals(FormatUtils.toDistance(distance, prefs().metric), text(stats, R.id.distance_tv));

		Spinner category = (Spinner) stats.findViewById(R.id.category_sp);
		// Looks for the category whose subName is cycling and calls the activity's listener with
		// the same position passed to setSelection.
		for (int i = 0; i < category.getAdapter().getCount(); i++) {
			if ("cycling".equals(((CategoryModel) category.getAdapter().getItem(i)).subName)) {
				category.setSelection(i);
				stats.onItemSelected(category, null, i, i);
			}
		}
		// Only one of the two activities is cycling, so the count drops from "#2" to "#1".
		waitFor(() -> text(stats, R.id.num_tv).equals("#1"));

		// group by "none" hides the workout-count graph, "week" shows it again
		StatsFragment fragment = fragment(stats);
		// Menu item 1 opens the group-by choices; choice 0 is "none" and choice 2 is "week".
		fragment.onOptionsItemSelected(new RoboMenuItem(1));
		chooseInDialog(0);
		assertEquals(View.GONE, stats.findViewById(R.id.num_sg).getVisibility());
		fragment.onOptionsItemSelected(new RoboMenuItem(1));
		chooseInDialog(2);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.num_sg).getVisibility());

		// graph types: unchecking distance hides its graph
		fragment.onOptionsItemSelected(new RoboMenuItem(2));
		idle();
		AlertDialog graphs = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 0 of the graph-type list is the distance graph; clicking it unchecks it before Set
		// is pressed.
		graphs.getListView().performItemClick(graphs.getListView().getChildAt(0), 0, 0);
		graphs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.GONE, stats.findViewById(R.id.distance_sg).getVisibility());
		// The unchecked graph is also written to the preferences, not only hidden.
		assertFalse(prefs().statsShowDistance);
	}

	@Test
	public void aGraphComputesAMissingPaceAveragesOnlyGivenValuesAndNumbersWeeksOverTheYearsEnd() throws Exception {
		long accountId = addGarminAccount();
		// A type 0 list sync fills the database with the account's activities before the graph is
		// fed.
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ArrayList<ActivityModel> activities = db.getActivities(new QueryModel(), prefs(), 0);
		StatsGraph graph = new StatsGraph(RuntimeEnvironment.getApplication(), null);
		for (ActivityModel am : activities) {
			// Double.MIN_VALUE marks the pace as absent. The moving duration is set one minute
			// short of the full duration, so the pace the graph derives must use the moving time.
			am.avgActivePace = Double.MIN_VALUE; // none stored
			am.movingDuration = am.duration - 60;
		}
		// With GROUP_NONE each activity gets its own value.
		graph.setActivities(activities, 5, Long.MIN_VALUE, Long.MIN_VALUE, StatsGraph.GROUP_NONE, null, prefs(), false, 16);
		waitFor(() -> get(graph, "initialized"));
		for (int i = 0; i < 2; i++) {
			// The graph holds the activities in the reverse of the list order, so value 0 belongs
			// to the list's item 1.
			ActivityModel am = activities.get(1 - i); // ungrouped, in reverse order
			// Expected pace in minutes per kilometre is moving seconds / 60 / kilometres. For
			// example, 1800 s over 6000 m gives 30 / 6 = 5.
			assertEquals((am.duration - 60) / 60 / (am.distance / 1000), ((double[]) get(graph, "values"))[i], 1e-9);
		}

		// Both activities fall in one month. The single monthly value must equal the other
		// activity's heart rate, so the absent value is skipped rather than averaged in. With a
		// heart rate of 150, counting the absent value as zero would give 75.
		activities.get(0).avgHeartRate = Double.MIN_VALUE; // one of the month's activities without heart rate
		graph.setActivities(activities, 1, Long.MIN_VALUE, Long.MIN_VALUE, StatsGraph.GROUP_MONTH, null, prefs(), false, 1);
		waitFor(() -> get(graph, "initialized"));
		assertArrayEquals(new double[] {activities.get(1).avgHeartRate}, get(graph, "values"), 1e-9);

		// Places the two activities in different years, two weeks apart, around the year change.
		activities.get(0).beginTime = new DateTime(2025, 12, 23, 8, 0);
		activities.get(1).beginTime = new DateTime(2026, 1, 7, 8, 0);
		graph.setActivities(activities, 6, Long.MIN_VALUE, Long.MIN_VALUE, StatsGraph.GROUP_WEEK, null, prefs(), false, 17);
		waitFor(() -> get(graph, "initialized"));
		// Weekly labels include the empty week between the activities, so two activities give
		// three labels. Week numbers restart at 1 in the new year.
		assertArrayEquals(new String[] {"Week 52, 2025", "Week 1, 2026", "Week 2, 2026"}, get(graph, "texts"));
	}

	@Test
	public void leavingTheStatsWhileTheyLoadIsHarmless() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		List<Runnable> loads = new ArrayList<Runnable>();
		// Collects the background loads instead of running them, so they are still pending when
		// the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		activity.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(ActivitiesActivity.ACTION_STATS));
		// The whole lifecycle finishes before any load has run.
		Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().stop().destroy();
		// The captured loads now run against a destroyed activity; the test passes if nothing
		// throws.
		for (Runnable load : loads) load.run();
		idle();
	}

	@Test
	public void selectionSentFromTheListTakesDateRangesAndKeepsThemOnRecreation() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		names(list);
		// Long-pressing two rows selects both activities, and list menu item 0 sends the selection
		// to the statistics.
		longPress(list, 0);
		longPress(list, 1);
		list.onOptionsItemSelected(new RoboMenuItem(0));
		ActivityController<StatsActivity> controller = Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));

		// May 11 holds the ride only; a second range replaces the first
		pickRange(controller.get(), 2025, 4, 11, 2025, 4, 11);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#1"));
		// A range covering the whole month brings both activities back, so each new range replaces
		// the previous one instead of narrowing it.
		pickRange(controller.get(), 2025, 4, 1, 2025, 4, 31);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));
		// Another single day again leaves exactly one activity.
		pickRange(controller.get(), 2025, 4, 10, 2025, 4, 10);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#1"));

		// Recreating the activity checks that the last range survives. DatePicker months count
		// from zero, so the expected month reads as 4.
		controller.recreate();
		idle();
		fragment(controller.get()).onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker end = (DatePicker) dialog.findViewById(R.id.dateRange1_in).findViewById(R.id.end_dp);
		assertEquals("2025-4-10", end.getYear() + "-" + end.getMonth() + "-" + end.getDayOfMonth());

		// Back to the presets and Set with none checked: no range, both activities again
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Set with no preset checked clears the range entirely, so both activities are counted
		// again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));
	}
}
