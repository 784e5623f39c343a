/*
 * Robolectric tests of the training widgets, with Robolectric's AppWidgetManager shadow acting as
 * the home-screen host. A widget is created, its configure screen is built with the widget id, and
 * a plan is picked with choose; the rendered views are then read back with getViewFor and tapped
 * with tap. Plan start dates are edited in the server's store before the app syncs, which fixes
 * which week and day of the plan is today. The week widget's list is filled by calling
 * TrainingListService's factory directly, since the test must also do the host's part of binding
 * the remote adapter.
 */
package sk.fenlevel.gcviewer;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;
import sk.fenlevel.gcviewer.widgets.TrainingConfigureActivity;
import sk.fenlevel.gcviewer.widgets.TrainingListService;
import sk.fenlevel.gcviewer.widgets.TrainingTodayConfigureActivity;
import sk.fenlevel.gcviewer.widgets.TrainingTodayWidgetProvider;
import sk.fenlevel.gcviewer.widgets.TrainingWeekWidgetProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

	private JsonObject plan() {
		// Returns the stored JSON object itself, so setting a property on it changes the plan the
		// server sends.
		return server.store.array("trainingPlans").get(0).getAsJsonObject();
	}

	/** The host's part: the widget is added, its configure screen opens for it; returns the screen. */
	private TrainingConfigureActivity configure(Class<? extends TrainingConfigureActivity> screen, int widgetId) {
		// The same configure intent a host sends, carrying the widget id.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void choose(TrainingConfigureActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.trainings_lv);
		// Clicks with the adapter's item id for that position, as a real tap would.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		assertTrue(screen.isFinishing());
		// The host keeps the widget only when configuration finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Intent tap(View v) {
		v.performClick();
		// Widget taps start activities from the application, so the next started activity is read
		// there.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void todayWidgetOnAnAccountlessInstallSignsInThenShowsTodaysStepAndItsTapOpensThePlan() throws Exception {
		plan().addProperty("startDate", -8); // week 2, day 2 of the plan is today: workout 501
		int id = shadowOf(widgets).createWidget(TrainingTodayWidgetProvider.class, R.layout.widget_training_day);
		// Before configuration the widget shows the no-training text.
		assertEquals(app.getString(R.string.trainings_noTraining), text(shadowOf(widgets).getViewFor(id), R.id.info_tv));

		TrainingConfigureActivity screen = configure(TrainingTodayConfigureActivity.class, id);
		// With no account yet, the configure screen first starts the login screen for a result.
		ShadowActivity.IntentForResult forLogin = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
		((EditText) login.findViewById(R.id.username_et)).setText(server.store.username);
		((EditText) login.findViewById(R.id.password_et)).setText(server.store.password);
		login.findViewById(R.id.login_btn).performClick();
		// Sign-in runs in the background, so the test waits until the login screen finishes.
		waitFor(() -> login.isFinishing());
		// Hands the login result back, which starts the sync whose services run next.
		shadowOf(screen).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		runStartedServices();
		choose(screen, 0);

		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals("5K Beginner", text(widget, R.id.name_tv));
		assertEquals("Easy run 30 min", text(widget, R.id.info_tv));
		// The date is today's month, day and year, each on its own line.
		assertEquals(new SimpleDateFormat("MMM\ndd\nyyyy").format(new Date()), text(widget, R.id.date_tv));
		assertEquals(0xff9bffaf, ((ColorDrawable) widget.findViewById(R.id.trainingItem_rl).getBackground()).getColor());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.image_iv).getVisibility());
		Intent opened = tap(widget.findViewById(R.id.trainingItem_rl));
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The tap carries plan 7001 to MainActivity.
		assertEquals(7001, opened.getLongExtra("trainingId", 0));
	}

	@Test
	public void eachTodayWidgetsTapCarriesItsOwnPlan() throws Exception {
		// A deep copy, so changing the copy's id and name leaves the first plan as it was.
		JsonObject other = plan().deepCopy();
		other.addProperty("id", 7002);
		other.addProperty("name", "10K Improver");
		server.store.array("trainingPlans").add(other);
		for (JsonElement p : server.store.array("trainingPlans")) p.getAsJsonObject().addProperty("startDate", -10); // week 2, day 4: workout 502
		long accountId = addGarminAccount();
		runService(new Intent(app, GarminTrainingListService.class).putExtra("accountId", accountId));

		// Maps each chosen plan's adapter id to its widget; 2 entries prove the two widgets got
		// different plans.
		HashMap<Long, Integer> widgetOf = new HashMap<>();
		for (int position = 0; position < 2; position++) {
			int id = shadowOf(widgets).createWidget(TrainingTodayWidgetProvider.class, R.layout.widget_training_day);
			TrainingConfigureActivity screen = configure(TrainingTodayConfigureActivity.class, id);
			widgetOf.put(((ListView) screen.findViewById(R.id.trainings_lv)).getAdapter().getItemId(position), id);
			choose(screen, position);
		}
		assertEquals(2, widgetOf.size());
		for (long plan : widgetOf.keySet()) {
			View widget = shadowOf(widgets).getViewFor(widgetOf.get(plan));
			assertEquals(plan == 7001 ? "5K Beginner" : "10K Improver", text(widget, R.id.name_tv));
			// Both plans start on the same day, so both show the same workout.
			assertEquals("Intervals 6x400 m", text(widget, R.id.info_tv));
			assertEquals(plan, tap(widget.findViewById(R.id.trainingItem_rl)).getLongExtra("trainingId", 0));
		}
	}

	@Test
	public void weekWidgetListsThisWeeksStepsAndATapOpensThePlan() throws Exception {
		plan().addProperty("startDate", -9); // this week is week 2 of the plan
		long accountId = addGarminAccount();
		runService(new Intent(app, GarminTrainingListService.class).putExtra("accountId", accountId));
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true); // the host's AppWidgetHostView, which remote adapters need
		int id = shadowOf(widgets).createWidget(TrainingWeekWidgetProvider.class, R.layout.widget_training_week);
		choose(configure(TrainingConfigureActivity.class, id), 0);

		// the host's part: its remote adapter binds the list's service and lays out the rows of its factory
		ListView list = (ListView) shadowOf(widgets).getViewFor(id);
		// The remote adapter only holds the service intent; the rows still have to come from the
		// service.
		Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		// Builds the service and asks it for the factory the host would bind to.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(TrainingListService.class, service).create().get().onGetViewFactory(service);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return factory.getItemId(position); }
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// Without this flag the row cannot be applied as a child of a collection.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(app, parent);
			}
		});
		// Measuring and laying out at 1600 high creates a child view for every row, which the loop
		// below reads.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals("5K Beginner", text(list.getChildAt(i), R.id.name_tv));
			shown.add(text(list.getChildAt(i), R.id.info_tv));
		}
		// The week's steps in order, each under the plan's name.
		assertEquals(Arrays.asList("Easy run 30 min", "Intervals 6x400 m", "Long run 60 min", "Stretch"), shown);

		// Clicking the second row must open MainActivity with the widget's plan, 7001.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(7001, opened.getLongExtra("trainingId", 0));
	}
}
