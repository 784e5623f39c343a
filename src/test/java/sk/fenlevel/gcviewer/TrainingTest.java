/*
 * Robolectric tests of the goals, training-plan and workout screens of a Garmin account, served by
 * the replacement server and the database (db) inherited from AppTest. Most tests add an account,
 * open its screen, pick a drawer entry and then run the services the fragment started. Because
 * loading goes through services and background tasks, each test polls with waitFor until the list
 * reaches the expected count before asserting. Two tests then make connect.garmin.com answer 503,
 * to check that stored rows survive a failed refresh and that workout steps come from the
 * database.
 */
package sk.fenlevel.gcviewer;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.fastadapter.adapters.FastItemAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.fenlevel.gcviewer.adapterItem.ActivityItem;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.GetProDialogFragment;
import sk.fenlevel.gcviewer.fragments.GoalsListFragment;
import sk.fenlevel.gcviewer.fragments.TrainingsListFragment;
import sk.fenlevel.gcviewer.fragments.WorkoutsListFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.GoalModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.GarminWorkoutsListService;
import sk.fenlevel.gcviewer.widgets.TrainingTodayWidgetProvider;
import stubs.server.ReplacementServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Goals, training plans and workouts from the drawer of a Garmin account. */
public class TrainingTest extends AppTest {

	@Test
	public void pastGoalsShowTheServersProgressAndOpenTheirActivities() throws Exception {
		long accountId = addGarminAccount();
		// Syncs the account's activities first, so the database holds the running activity whose
		// distance the goal's progress is compared with, and which the goal's activity list later
		// shows.
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ActivitiesActivity activity = openAccount(accountId);
		clickDrawerItem(activity, R.string.drawer_goals);
		clickDrawerItem(activity, R.string.drawer_goalsPast);
		GoalsListFragment goals = (GoalsListFragment) current(activity);
		// The fragment only queues its services; nothing is fetched until they are run here.
		runStartedServices();
		ListView lv = (ListView) goals.getView().findViewById(R.id.goals_lv);
		waitFor(() -> lv.getCount() == 2); // the goal still running is not past
		ActivityModel run = null;
		// Keeps the last running activity of the account; if there is none, run stays null and the
		// assertion below throws.
		for (long id : db.getActivityIDs("activities", accountId)) {
			ActivityModel am = db.getActivity(id, prefs());
			if (am.activityType.equals("running")) run = am;
		}
		GoalModel distance = (GoalModel) lv.getItemAtPosition(0);
		// The server's progress must equal the stored distance divided by 1000 within 0.01, e.g. a
		// distance of 5000 gives 5.0.
		assertEquals(run.distance / 1000, distance.progressAmount, 0.01);
		// 66.7% is 2 of 3 rounded to one decimal.
		assertTrue(texts(lv).contains("2 / 3 activities (66.7%)")); // both activities of that week

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Lets the fragment transaction and anything posted with a delay of up to one second run
		// before the current fragment is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		AllActivitiesFragment acts = (AllActivitiesFragment) current(activity);
		RecyclerView rv = (RecyclerView) acts.getView().findViewById(R.id.activities_rv);
		@SuppressWarnings("unchecked") FastItemAdapter<ActivityItem> items = (FastItemAdapter<ActivityItem>) rv.getAdapter();
		// The list opened from the goal holds only its one matching activity, not every synced
		// one.
		waitFor(() -> items.getAdapterItemCount() == 1);
		assertEquals(run.id, items.getAdapterItem(0).getModel().id);

		clickDrawerItem(activity, R.string.drawer_goalsActive);
		// Active goals are behind the pro dialog, so the fragment from the goal click must stay
		// current.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("goalsActive") instanceof GetProDialogFragment);
		assertSame(acts, current(activity));
	}

	@Test
	public void trainingPlansAreListedTheWidgetsTapOffersProAndThePlansWeekOpensItsWorkouts() throws Exception {
		long accountId = addGarminAccount();
		ActivitiesActivity activity = openAccount(accountId);
		clickDrawerItem(activity, R.string.drawer_trainingPlans);
		TrainingsListFragment plans = (TrainingsListFragment) current(activity);
		runStartedServices(); // started by the empty list
		ListView lv = (ListView) plans.getView().findViewById(R.id.trainings_lv);
		waitFor(() -> lv.getCount() == 1);
		assertTrue(texts(lv).contains("5K Beginner"));
		// Passes the row's real item id, as a user's tap would.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(plans.getChildFragmentManager().findFragmentByTag("trainingPlansList") instanceof GetProDialogFragment);
		// The pro dialog is shown instead of starting the plan's detail screen.
		assertNull(shadowOf(activity).getNextStartedActivity());

		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widgetId = shadowOf(widgets).createWidget(TrainingTodayWidgetProvider.class, R.layout.widget_training_day);
		// The widget is given the plan of the first stored training, so it has a plan to show and
		// tap.
		long plan = db.getTrainings(accountId).get(0).parentPlanId;
		TrainingTodayWidgetProvider.updateAppWidget(RuntimeEnvironment.getApplication(), widgets, widgetId, accountId, plan);
		shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.trainingItem_rl).performClick();
		Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The widget's tap starts MainActivity; it is built from that very intent so it sees the
		// same extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("trainingPlansList") instanceof GetProDialogFragment);
		((ListView) main.findViewById(R.id.accounts_lv)).performItemClick(null, 0, 0);
		ActivitiesActivity account = Robolectric.buildActivity(ActivitiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertNull(shadowOf(account).getNextStartedActivity()); // the plan is not handed on

		// behind the check: the plan as ActivitiesActivity opens it
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), TrainingDetailActivity.class)
				.putExtra("_id", plan).putExtra("accountId", accountId).putExtra("prefs", prefs());
		// Opens the detail screen directly with the extras the account screen would use, to reach
		// what the pro check hides.
		TrainingDetailActivity training = Robolectric.buildActivity(TrainingDetailActivity.class, detail).setup().get();
		ViewPager weeks = (ViewPager) training.findViewById(R.id.weeks_vp);
		// The adapter is set only once the plan has loaded in the background.
		waitFor(() -> weeks.getAdapter() != null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, weeks.getCurrentItem()); // the plan began eight days ago: its second week

		List<View> today = new ArrayList<View>();
		// Searches every page the pager has created, since neighbouring weeks are kept as children
		// too; a page without week_ll is skipped.
		for (int i = 0; i < weeks.getChildCount(); i++) {
			ViewGroup week = (ViewGroup) weeks.getChildAt(i).findViewById(R.id.week_ll);
			for (int j = 0; week != null && j < week.getChildCount(); j++) {
				// Today's day is the only one whose date is drawn in white.
				if (((TextView) week.getChildAt(j).findViewById(R.id.date_tv)).getCurrentTextColor() == Color.WHITE) today.add(week.getChildAt(j));
			}
		}
		assertEquals(1, today.size());
		assertEquals("Easy run 30 min", ((TextView) today.get(0).findViewById(R.id.name_tv)).getText().toString());
		today.get(0).performClick();
		Intent workout = shadowOf(training).getNextStartedActivity();
		// Tapping today's day starts the workout screen for that day's workout, id 501.
		assertEquals(501, workout.getLongExtra("workoutId", 0));
		WorkoutDetailActivity steps = Robolectric.buildActivity(WorkoutDetailActivity.class, workout).setup().get();
		LinearLayout holder = (LinearLayout) steps.findViewById(R.id.holder_ll);
		waitFor(() -> steps(holder).size() == 3); // not held in the DB: from workout-service
		List<String> shown = texts(holder);
		assertTrue(shown.containsAll(Arrays.asList(steps.getString(R.string.workout_warmupStepType), steps.getString(R.string.workout_intervalStepType),
				steps.getString(R.string.workout_cooldownStepType))));

		// From here every request to connect.garmin.com answers 503.
		server.host("connect.garmin.com", ex -> ReplacementServer.send(ex, 503, "text/plain", "Service Unavailable"));
		// Calls the refresh directly instead of a swipe gesture.
		plans.onRefresh();
		runStartedServices();
		waitFor(() -> lv.getCount() == 1); // a failed refresh keeps the plan
	}

	@Test
	public void aPlanHandedToTheAccountScreenOpensOnceNotAgainWhenTheScreenIsRecreated() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class)
				.putExtra("accountId", addGarminAccount()).putExtra("type", 0).putExtra("prefs", prefs()).putExtra("trainingId", 7001L);
		ActivityController<ActivitiesActivity> screen = Robolectric.buildActivity(ActivitiesActivity.class, intent).setup();
		assertEquals(TrainingDetailActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		// Recreation builds a new instance from saved state; the plan must not be opened a second
		// time.
		screen.recreate();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void workoutsAreListedAndTheirStepsShownFromTheDb() throws Exception {
		long accountId = addGarminAccount();
		ActivitiesActivity activity = openAccount(accountId);
		clickDrawerItem(activity, R.string.drawer_workouts);
		WorkoutsListFragment workouts = (WorkoutsListFragment) current(activity);
		runStartedServices(); // started by the empty list
		ListView lv = (ListView) workouts.getView().findViewById(R.id.workouts_lv);
		waitFor(() -> lv.getCount() == 3);
		assertTrue(texts(lv).containsAll(Arrays.asList("Easy run 30 min", "Intervals 6x400 m", "Long run 60 min")));
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(workouts.getChildFragmentManager().findFragmentByTag("workoutsList") instanceof GetProDialogFragment);

		// With the server down, the detail screen can only show what the list sync stored.
		server.host("connect.garmin.com", ex -> ReplacementServer.send(ex, 503, "text/plain", "Service Unavailable"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutDetailActivity.class)
				.putExtra("accountId", accountId).putExtra("prefs", prefs()).putExtra("workoutId", 502L);
		List<Runnable> loads = new ArrayList<Runnable>();
		// AsyncTasks are collected instead of run, so none finishes before the screen is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<WorkoutDetailActivity> controller = Robolectric.buildActivity(WorkoutDetailActivity.class, intent).setup();
		controller.recreate(); // a rotation before the workout has loaded
		// Restores the default executor before running the collected loads.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs the loads only after recreation, so their results must reach the recreated screen.
		for (Runnable load : loads) load.run();
		WorkoutDetailActivity detail = controller.get();
		LinearLayout holder = (LinearLayout) detail.findViewById(R.id.holder_ll);
		waitFor(() -> steps(holder).size() == 5);
		String[] kinds = {"warmup", "repeat", "interval", "recovery", "cooldown"};
		for (int i = 0; i < kinds.length; i++) {
			View row = steps(holder).get(i);
			assertEquals(sk.fenlevel.gcviewer.utils.LangUtils.getString("workout_" + kinds[i] + "StepType", detail), ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
			// Only the interval and recovery rows, positions 2 and 3 inside the repeat, are
			// indented by 15; the others have no left margin.
			assertEquals(i == 2 || i == 3 ? 15 : 0, ((LinearLayout.LayoutParams) row.getLayoutParams()).leftMargin);
		}
		// The repeat row's condition shows its count, 6, before the repeat text.
		assertEquals("6 " + detail.getString(R.string.workouts_repeatTimes), ((TextView) steps(holder).get(1).findViewById(R.id.condition_tv)).getText().toString());
	}

	/** The step rows under the workout's description. */
	private static List<View> steps(LinearLayout holder) {
		// Only children holding a name_tv count as step rows; the description and other children
		// are skipped.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < holder.getChildCount(); i++) {
			if (holder.getChildAt(i).findViewById(R.id.name_tv) != null) rows.add(holder.getChildAt(i));
		}
		return rows;
	}

	@Test
	public void eachAccountListsOnlyItsOwnWorkouts() throws Exception {
		// Two accounts on the same server, each synced in turn.
		long first = addGarminAccount(), second = addGarminAccount();
		for (long accountId : new long[] {first, second}) {
			runService(new Intent(RuntimeEnvironment.getApplication(), GarminWorkoutsListService.class).putExtra("accountId", accountId).putExtra("type", 0));
		}
		// Each account gets its own 3 workouts; the second sync neither adds to nor takes from the
		// first.
		assertEquals(3, db.getWorkouts(first, 0).size());
		assertEquals(3, db.getWorkouts(second, 0).size());
	}
}
