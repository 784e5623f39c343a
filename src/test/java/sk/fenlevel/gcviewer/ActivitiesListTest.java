/*
 * Robolectric tests that drive the activity list screens against the stub server's synced account:
 * selecting rows and sending them to compare and stats, text filtering and sorting, the distance
 * range handles, refresh, categories, courses and the month calendar. Most tests start from
 * openSyncedAccount, find the newest fragment of a type with last, act through clicks, menu items
 * and touches, and use waitFor for background loads. Some tests replace the AsyncTask executor
 * with a list so that loads can run late, out of order or after the screen is destroyed. The
 * text-filter test checks the query rules against the database with no screen at all.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.CalendarMonthFragment;
import sk.fenlevel.gcviewer.fragments.CalendarYearFragment;
import sk.fenlevel.gcviewer.fragments.CategoriesFragment;
import sk.fenlevel.gcviewer.fragments.CoursesFragment;
import sk.fenlevel.gcviewer.fragments.GetProDialogFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.models.CategoryStatsModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.utils.TextFilterUtil;
import sk.fenlevel.gcviewer.views.CalendarItemView;
import sk.fenlevel.gcviewer.views.RangeView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The activities list (J3), categories and courses (J5) and the month calendar (J6) of a Garmin account synced from the server. */
public class ActivitiesListTest extends AppTest {

	/**
	 * Acts as a tap on the drawer entry whose identifier is the given action, then idles so the
	 * new page is in place before the caller looks for it.
	 */
	private static void drawer(ActivitiesActivity activity, int action) {
		activity.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(action));
		idle();
	}

	/**
	 * Starts from the two synced activities and walks through the list's selection bar, text
	 * filter, sort dialog and list-fields dialog in turn, checking each step through the next
	 * started activity, the database or the prefs.
	 */
	@Test
	public void listFiltersSortsSelectsAndSendsToStatsAndCompare() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		assertEquals(2, names(list).size());

		// long-press two rows: Compare gets both ids; one row left: Similar, and "send to stats" sends only it
		long[] ids = {rows(list).get(0).getModel().id, rows(list).get(1).getModel().id};
		longPress(list, 0);
		longPress(list, 1);
		// With two rows selected, Similar is disabled while Compare stays available.
		assertFalse(list.getView().findViewById(R.id.similar_btn).isEnabled());
		list.getView().findViewById(R.id.compare_btn).performClick();
		Intent compare = shadowOf(activity).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
		long[] compared = compare.getLongArrayExtra("ids");
		// The order of ids in the extra is not fixed, so both arrays are sorted before they are
		// compared.
		Arrays.sort(compared);
		Arrays.sort(ids);
		assertArrayEquals(ids, compared);

		idle();
		longPress(list, 1);
		list.getView().findViewById(R.id.similar_btn).performClick();
		// The remaining selection is row 0, whose id alone goes to the similar-activities screen.
		long left = rows(list).get(0).getModel().id;
		assertArrayEquals(new long[] {left}, shadowOf(activity).getNextStartedActivity().getLongArrayExtra("ids"));

		list.onOptionsItemSelected(new RoboMenuItem(0));
		Intent stats = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
		// The query passed in the intent is run against the database to prove that it selects just
		// the one row.
		List<ActivityModel> sent = db.getActivities((QueryModel) stats.getParcelableExtra("query"), prefs(), 0);
		assertEquals(1, sent.size());
		assertEquals(left, sent.get(0).id);
		idle();
		// Cancelling the selection brings the filter bar back.
		list.getView().findViewById(R.id.cancel_btn).performClick();
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.filter_ll).getVisibility());

		// the text filter narrows the list by name, and the clear button brings every row back
		((EditText) list.getView().findViewById(R.id.filter_et)).setText("ride");
		// Filtering happens in the background, so the test waits for the row count instead of
		// checking at once.
		waitFor(() -> rows(list).size() == 1);
		assertEquals("Evening ride", rows(list).get(0).getModel().name);
		list.getView().findViewById(R.id.clearFilter_btn).performClick();
		waitFor(() -> rows(list).size() == 2);

		// sort by distance, ascending (entry 3), then descending (entry 2)
		list.onOptionsItemSelected(new RoboMenuItem(2));
		chooseInDialog(3);
		waitFor(() -> rows(list).get(0).getModel().distance < rows(list).get(1).getModel().distance);
		list.onOptionsItemSelected(new RoboMenuItem(2));
		chooseInDialog(2);
		waitFor(() -> rows(list).get(0).getModel().distance > rows(list).get(1).getModel().distance);

		// the list-fields dialog: unchecking heart rate (entry 5) is kept in the prefs
		boolean hr = prefs().listHR;
		list.onOptionsItemSelected(new RoboMenuItem(5));
		idle();
		// The list-fields dialog is the framework AlertDialog, not the support one.
		android.app.AlertDialog fields = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Position 5 is toggled, so OK must store the opposite of the old value.
		fields.getListView().performItemClick(null, 5, 5);
		fields.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(!hr, prefs().listHR);
	}

	/**
	 * Drags the distance range view's handles with raw touches and reads their private positions.
	 * The first drag puts the right handle at half the width; the second carries the left handle
	 * beyond it, after which leftPos is that half and rightPos the far end, so the untouched
	 * handle stays where it was and the dragged one becomes the upper bound.
	 */
	@Test
	public void aDistanceHandleDraggedPastTheOtherLeavesTheOtherWhereItWas() throws Exception {
		AllActivitiesFragment list = last(openSyncedAccount(), AllActivitiesFragment.class);
		names(list);
		RangeView range = (RangeView) list.getView().findViewById(R.id.distance_rv);
		draw(range, new android.graphics.Canvas());
		float[][] drags = {{380, 200}, {20, 300, 380}}; // the right handle to the middle, then the left one past it to the end
		for (float[] drag : drags) {
			touch(range, android.view.MotionEvent.ACTION_DOWN, drag[0]);
			for (int i = 1; i < drag.length; i++) touch(range, android.view.MotionEvent.ACTION_MOVE, drag[i]);
			// Each drag ends with an up event at its last x.
			touch(range, android.view.MotionEvent.ACTION_UP, drag[drag.length - 1]);
		}
		assertEquals(0.5f, (float) get(range, "leftPos"), 0);
		assertEquals(1f, (float) get(range, "rightPos"), 0);
	}

	/**
	 * Adds a third activity on the stub server, then checks that pull-to-refresh and the
	 * refresh-all menu item each start the list service with their own type and that the list
	 * grows to three rows. Finally a tap on the cycling category in the stats list opens a new
	 * list holding only the ride.
	 */
	@Test
	public void pullToRefreshAndRefreshAllSyncAndTheDrawerOpensACategory() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		names(list);
		// The extra TCX exists only on the server, so the list can reach three rows only through a
		// sync.
		FileInputStream in = new FileInputStream(new File("stubs/upload/lunch_run.tcx"));
		server.store.addTcx(in, "lunch_run.tcx");
		in.close();

		list.onRefresh();
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(GarminActivitiesListService.class.getName(), refresh.getComponent().getClassName());
		// Pull-to-refresh asks the service for type 1.
		assertEquals(1, refresh.getIntExtra("type", -1));
		runStartedServices();
		waitFor(() -> rows(list).size() == 3);
		list.onOptionsItemSelected(new RoboMenuItem(4));
		// Menu item 4 asks for type 3; the row count stays at three because nothing new was added.
		assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra("type", -1));
		runStartedServices();
		waitFor(() -> rows(list).size() == 3);

		ListView categs = (ListView) list.getView().findViewById(R.id.stats_lv);
		for (int i = 0; i < categs.getAdapter().getCount(); i++) {
			// Finds the cycling row by its model instead of by a fixed position.
			if ("cycling".equals(((CategoryStatsModel) categs.getAdapter().getItem(i)).activityType)) categs.performItemClick(null, i, i);
		}
		AllActivitiesFragment cycling = last(activity, AllActivitiesFragment.class);
		// A category tap opens a separate list fragment instead of filtering the current one.
		assertNotSame(list, cycling);
		assertEquals(Arrays.asList("Evening ride"), names(cycling));
	}

	/**
	 * The categories page lists activity subtypes, and tapping the running subtype opens a list
	 * holding only the run.
	 */
	@Test
	public void categoriesOpenTheirActivities() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		drawer(activity, ActivitiesActivity.ACTION_CATEGORIES);
		ListView categories = (ListView) last(activity, CategoriesFragment.class).getView().findViewById(R.id.categories_lv);
		// Categories load in the background.
		waitFor(() -> categories.getAdapter().getCount() > 0);
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			if ("running".equals(((CategoryModel) categories.getAdapter().getItem(i)).subName)) categories.performItemClick(null, i, i);
		}
		assertEquals(Arrays.asList("Morning run"), names(last(activity, AllActivitiesFragment.class)));
	}

	/**
	 * With a second activity on the Riverside loop course, the courses page must show two courses
	 * with counts 2 and 1, and a tap on the Riverside row must list both of its activities.
	 */
	@Test
	public void coursesShowTheirActivityCountsAndATapListsTheCoursesActivities() throws Exception {
		serveTheTuesdayRun();
		ActivitiesActivity activity = openSyncedAccount();
		drawer(activity, ActivitiesActivity.ACTION_COURSES);
		ListView courses = (ListView) last(activity, CoursesFragment.class).getView().findViewById(R.id.courses_lv);
		waitFor(() -> courses.getAdapter().getCount() == 2);
		List<String> shown = new ArrayList<String>();
		// Each row is rendered and its texts collected, giving strings such as "[Riverside loop,
		// 2]".
		for (int i = 0; i < courses.getAdapter().getCount(); i++) shown.add(texts(courses.getAdapter().getView(i, null, courses)).toString());
		// Only membership is checked, so the order of the courses does not matter.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("[Riverside loop, 2]", "[Castle hill loop, 1]")));
		// The tap uses the position where the Riverside row was found.
		courses.performItemClick(null, shown.indexOf("[Riverside loop, 2]"), 0);
		assertEquals(Arrays.asList("Tuesday run", "Morning run"), names(last(activity, AllActivitiesFragment.class)));
	}

	/** Steps the calendar with the button and waits for that month's grid. */
	private void step(ViewGroup calendar, View button) throws Exception {
		// The first row's identity changes only when the grid is rebuilt, which marks the step as
		// done.
		View before = calendar.getChildAt(0);
		button.performClick();
		waitFor(() -> calendar.getChildAt(0) != before);
	}

	/**
	 * The year calendar is a pro feature, so its drawer entry shows the upgrade dialog and no year
	 * fragment. The month calendar is then stepped from today to the month holding both synced
	 * activities, its stats menu and a day tap are checked, and the day's list keeps the day while
	 * its filter is typed in.
	 */
	@Test
	public void calendarMonthStepsToTheActivitiesOpensADayAndSendsTheMonthToStats() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		drawer(activity, ActivitiesActivity.ACTION_CALENDAR_YEAR);
		assertNotNull(last(activity, GetProDialogFragment.class));
		assertNull(last(activity, CalendarYearFragment.class));
		ShadowDialog.getLatestDialog().cancel();
		idle();

		drawer(activity, ActivitiesActivity.ACTION_CALENDAR_MONTH);
		CalendarMonthFragment month = last(activity, CalendarMonthFragment.class);
		// Stepping is relative to today's date, so the loops below count the taps that reach the
		// target.
		LocalDate now = new LocalDate();
		ViewGroup calendar = (ViewGroup) month.getView().findViewById(R.id.calendar_tb);
		waitFor(() -> calendar.getChildCount() > 0);
		// Years are stepped back first, then months move back or forward within the year; at most
		// one of the two month loops does anything.
		for (int i = now.getYear(); i > 2025; i--) step(calendar, month.getView().findViewById(R.id.prevYear_iv));
		for (int i = now.getMonthOfYear(); i > 5; i--) step(calendar, month.getView().findViewById(R.id.prevMonth_iv));
		for (int i = now.getMonthOfYear(); i < 5; i++) step(calendar, month.getView().findViewById(R.id.nextMonth_iv));
		CalendarItemView[] day = new CalendarItemView[1];
		// Counts the activities in every cell and remembers the cell whose first activity is the
		// run; the grid is ready when it shows two activities and that cell was found.
		waitFor(() -> {
			int n = 0;
			for (int r = 0; r < calendar.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) calendar.getChildAt(r);
				for (int c = 0; c < row.getChildCount(); c++) {
					CalendarItemView cell = (CalendarItemView) row.getChildAt(c);
					n += cell.getActivities().size();
					if (!cell.getActivities().isEmpty() && cell.getActivities().get(0).name.equals("Morning run")) day[0] = cell;
				}
			}
			return n == 2 && day[0] != null;
		});

		// menu -> stats: the shown month
		month.onOptionsItemSelected(new RoboMenuItem(0));
		Intent stats = shadowOf(activity).getNextStartedActivity();
		// The month's query matches both activities.
		assertEquals(2, db.getActivities((QueryModel) stats.getParcelableExtra("query"), prefs(), 0).size());

		// tap a day: that day's list; a first keystroke in its filter keeps the day
		day[0].performClick();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		assertEquals(Arrays.asList("Morning run"), names(list));
		EditText filter = (EditText) list.getView().findViewById(R.id.filter_et);
		// "x" matches neither activity, so the list empties.
		filter.setText("x");
		waitFor(() -> rows(list).isEmpty());
		// "n" occurs in both names, yet only the run shows, which proves the day's date range
		// survived the filter.
		filter.setText("n");
		assertEquals(Arrays.asList("Morning run"), names(list));
	}

	/** The number of activities in the calendar's cells. */
	private static int shown(ViewGroup calendar) {
		int n = 0;
		for (int r = 0; r < calendar.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) calendar.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) n += ((CalendarItemView) row.getChildAt(c)).getActivities().size();
		}
		return n;
	}

	/**
	 * Steps the month calendar while every AsyncTask is held back, then runs the loads newest
	 * first, and the grid must still show the month the user stopped on. It then queues loads on
	 * several more pages, destroys the activity and runs them, passing if nothing throws.
	 */
	@Test
	public void monthStepsFasterThanTheirLoadsShowTheLastMonthAndLeavingWhileLoadsArePendingIsHarmless() throws Exception {
		// Syncs by running the list service directly instead of through the UI.
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", addGarminAccount()));
		// The controller is kept so the activity can be destroyed later.
		ActivityController<ActivitiesActivity> controller = openAccount();
		ActivitiesActivity activity = controller.get();
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		names(list);
		drawer(activity, ActivitiesActivity.ACTION_CALENDAR_MONTH);
		CalendarMonthFragment month = last(activity, CalendarMonthFragment.class);
		ViewGroup calendar = (ViewGroup) month.getView().findViewById(R.id.calendar_tb);
		waitFor(() -> calendar.getChildCount() > 0);

		// steps to May 2025 whose loads end in the other order: the grid shows May's two activities
		List<Runnable> loads = new ArrayList<Runnable>();
		// From here on every AsyncTask is queued in loads instead of running.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		LocalDate now = new LocalDate();
		for (int i = now.getYear(); i > 2025; i--) month.getView().findViewById(R.id.prevYear_iv).performClick();
		for (int i = now.getMonthOfYear(); i > 5; i--) month.getView().findViewById(R.id.prevMonth_iv).performClick();
		for (int i = now.getMonthOfYear(); i < 5; i++) month.getView().findViewById(R.id.nextMonth_iv).performClick();
		// Reversing makes the load for the last month finish before the earlier ones, so stale
		// results arriving after it must not replace it.
		Collections.reverse(loads);
		for (Runnable load : loads) load.run();
		// The executor override is still in place, so loads started from here on are collected
		// again.
		loads.clear();
		idle();
		assertEquals(2, shown(calendar));

		// the screen is left while the list's, the month's and other pages' loads are pending
		((EditText) list.getView().findViewById(R.id.filter_et)).setText("run");
		// Queues one more month load.
		month.getView().findViewById(R.id.nextMonth_iv).performClick();
		// Opening each page queues that page's loads as well.
		for (int page : new int[] {ActivitiesActivity.ACTION_COURSES, ActivitiesActivity.ACTION_CATEGORIES, ActivitiesActivity.ACTION_PAST_GOALS,
				ActivitiesActivity.ACTION_WORKOUTS, ActivitiesActivity.ACTION_TRAININGS, ActivitiesActivity.ACTION_HEALTH_ADD}) drawer(activity, page);
		// The queued loads run only after the activity is destroyed.
		controller.pause().stop().destroy();
		for (Runnable load : loads) load.run();
		idle();
	}

	/**
	 * Applies the text to the given query and returns the names it selects, sorted. The same query
	 * object is reused across calls, so each call must replace the previous text's rules instead
	 * of adding to them.
	 */
	private List<String> filtered(QueryModel query, String text) {
		TextFilterUtil.filter(prefs(), text, query);
		List<String> names = new ArrayList<String>();
		for (ActivityModel am : db.getActivities(query, prefs(), 0)) names.add(am.name);
		Collections.sort(names);
		return names;
	}

	/**
	 * Checks the text-filter rules against the database: words match names regardless of case, a
	 * year number matches the activity year, numbers with km or min and a comparison or range test
	 * distance or duration, and all parts together narrow the result.
	 */
	@Test
	public void textFilterRulesWordsYearsDistancesDurationsAndAKeptDateRange() throws Exception {
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", addGarminAccount()));
		// the run: 1.17 km in 400 s on 10 May 2025; the ride: 3.45 km in 480 s on 11 May 2025
		List<String> run = Arrays.asList("Morning run"), ride = Arrays.asList("Evening ride"), both = Arrays.asList("Evening ride", "Morning run");
		QueryModel q = new QueryModel();
		// "RUN" matches "Morning run", so words ignore case.
		assertEquals(run, filtered(q, "RUN"));
		assertEquals(both, filtered(q, "2025"));
		assertEquals(Arrays.asList(), filtered(q, "2024"));
		// 1.17 km lies within 1–2 km and 3.45 km does not.
		assertEquals(run, filtered(q, "1-2km"));
		// A bare number is read as kilometres: only the 3.45 km ride is above 2.
		assertEquals(ride, filtered(q, ">2"));
		// "=3km" matches the 3.45 km ride, so equality works at whole-kilometre precision.
		assertEquals(ride, filtered(q, "=3km"));
		assertEquals(run, filtered(q, "<2km"));
		// The ride's 480 s is 8 min, inside 7–10 min; the run's 400 s is about 6.7 min.
		assertEquals(ride, filtered(q, "7-10min"));
		assertEquals(run, filtered(q, "<7min"));
		assertEquals(ride, filtered(q, "=8min"));
		// Every part must hold: the ride matches the word, the distance, the year and the
		// duration.
		assertEquals(ride, filtered(q, "evening >2 2025 <10min"));
		// An empty text removes every text rule.
		assertEquals(both, filtered(q, ""));

		// a date range the list came with stays through every keystroke
		long day = new org.joda.time.DateTime(2025, 5, 10, 0, 0).getMillis();
		// 86,399,999 ms is one day less a millisecond, so the range covers the whole day
		// inclusively.
		QueryModel dated = new QueryModel().between("beginTime", day, day + 86399999L);
		// The year rule is added to the date range, not swapped for it, so only the run remains.
		assertEquals(run, filtered(dated, "2025"));
		assertEquals(Arrays.asList(), filtered(dated, "ride"));
		assertEquals(run, filtered(dated, ""));
	}
}
