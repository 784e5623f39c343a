package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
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
import sk.fenlevel.gcviewer.utils.FormatUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The statistics (J7): from the drawer and from the list, with category, group-by, graph types and date ranges. */
public class StatsTest extends AppTest {

	private static String text(StatsActivity stats, int id) {
		return ((TextView) stats.findViewById(id)).getText().toString();
	}

	private static StatsFragment fragment(StatsActivity stats) {
		return (StatsFragment) stats.getSupportFragmentManager().findFragmentById(R.id.stats_fr);
	}

	/** Sets a custom date range (months from 0) in the date-range dialog. */
	private static void pickRange(StatsActivity stats, int y1, int m1, int d1, int y2, int m2, int d2) {
		fragment(stats).onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dateCustom_btn).performClick();
		View range = dialog.findViewById(R.id.dateRange1_in);
		((DatePicker) range.findViewById(R.id.start_dp)).updateDate(y1, m1, d1);
		((DatePicker) range.findViewById(R.id.end_dp)).updateDate(y2, m2, d2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void drawerStatsShowTotalsByCategoryGroupAndGraphTypes() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		activity.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(ActivitiesActivity.ACTION_STATS));
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> text(stats, R.id.num_tv).equals("#2"));
		double distance = 0;
		for (ActivityModel am : db.getActivities(new QueryModel(), prefs(), 0)) distance += am.distance;
		assertEquals(FormatUtils.toDistance(distance, prefs().metric), text(stats, R.id.distance_tv));

		Spinner category = (Spinner) stats.findViewById(R.id.category_sp);
		for (int i = 0; i < category.getAdapter().getCount(); i++) {
			if ("cycling".equals(((CategoryModel) category.getAdapter().getItem(i)).subName)) {
				category.setSelection(i);
				stats.onItemSelected(category, null, i, i);
			}
		}
		waitFor(() -> text(stats, R.id.num_tv).equals("#1"));

		// group by "none" hides the workout-count graph, "week" shows it again
		StatsFragment fragment = fragment(stats);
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
		graphs.getListView().performItemClick(graphs.getListView().getChildAt(0), 0, 0);
		graphs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.GONE, stats.findViewById(R.id.distance_sg).getVisibility());
		assertFalse(prefs().statsShowDistance);
	}

	@Test
	public void leavingTheStatsWhileTheyLoadIsHarmless() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		activity.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(ActivitiesActivity.ACTION_STATS));
		Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().stop().destroy();
		for (Runnable load : loads) load.run();
		idle();
	}

	@Test
	public void selectionSentFromTheListTakesDateRangesAndKeepsThemOnRecreation() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		names(list);
		longPress(list, 0);
		longPress(list, 1);
		list.onOptionsItemSelected(new RoboMenuItem(0));
		ActivityController<StatsActivity> controller = Robolectric.buildActivity(StatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));

		// May 11 holds the ride only; a second range replaces the first
		pickRange(controller.get(), 2025, 4, 11, 2025, 4, 11);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#1"));
		pickRange(controller.get(), 2025, 4, 1, 2025, 4, 31);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));
		pickRange(controller.get(), 2025, 4, 10, 2025, 4, 10);
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#1"));

		controller.recreate();
		idle();
		fragment(controller.get()).onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker end = (DatePicker) dialog.findViewById(R.id.dateRange1_in).findViewById(R.id.end_dp);
		assertEquals("2025-4-10", end.getYear() + "-" + end.getMonth() + "-" + end.getDayOfMonth());

		// Back to the presets and Set with none checked: no range, both activities again
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(controller.get(), R.id.num_tv).equals("#2"));
	}
}
