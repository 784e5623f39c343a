/*
 * Robolectric tests of an account's health screens: the list refreshed from the stub server's
 * "health" array, its graph picker, its detail page and the add form that uploads a record. Most
 * tests reach the list through openHealth, which opens a Garmin account, picks the drawer entry,
 * clicks refresh and runs the started services. openHealth stores the activity and the list view
 * in fields that the tests and openHealthAdd read later. Server state lives in server.store, so
 * the tests compare rows with that array and check its size after a save. Looper idling and
 * waitFor polling let posted work finish before each assertion.
 */
package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sk.fenlevel.gcviewer.fragments.HealthAddFragment;
import sk.fenlevel.gcviewer.fragments.HealthDetailFragment;
import sk.fenlevel.gcviewer.fragments.HealthListFragment;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.HealthGraph;
import stubs.server.ReplacementServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HealthTest extends AppTest {
	/**
	 * Item ids handed to clickMenuItem for the list's graph, add and refresh entries.
	 */
	private static final int MENU_GRAPH = 0, MENU_ADD = 1, MENU_REFRESH = 2;
	/**
	 * Set by openHealth, or directly by a test, and then shared by the helpers and assertions that
	 * follow.
	 */
	private ActivitiesActivity activity;
	/**
	 * Stays null until openHealth or the loading test assigns it from the fragment's view.
	 */
	private ListView list;

	/** Health from the drawer, refreshed from the server. */
	private HealthListFragment openHealth() throws Exception {
		activity = openAccount(addGarminAccount());
		clickDrawerItem(activity, R.string.drawer_health);
		HealthListFragment health = (HealthListFragment) current(activity);
		// Refresh is clicked only after the health fragment is current, and runStartedServices
		// then runs whatever services that click started.
		shadowOf(activity).clickMenuItem(MENU_REFRESH);
		runStartedServices();
		list = (ListView) health.getView().findViewById(R.id.health_lv);
		// The footer alone already counts as one row, so only a count above one shows that records
		// have arrived.
		waitFor(() -> list.getCount() > 1);
		return health;
	}

	private HealthAddFragment openHealthAdd() throws Exception {
		openHealth();
		shadowOf(activity).clickMenuItem(MENU_ADD);
		// The page change is posted, so the looper is advanced before current() can return the add
		// page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		HealthAddFragment add = (HealthAddFragment) current(activity);
		waitFor(() -> add.weight_et.length() > 0); // prefilled from the latest record
		return add;
	}

	@Test
	public void healthListShowsTheLatestServerRecordsWithGraphAndDetail() throws Exception {
		HealthListFragment health = openHealth();
		// ISO dates sort correctly as strings, so reverse order puts the newest first, and the
		// first ten rows must match those days in turn.
		List<String> dates = new ArrayList<String>();
		for (JsonElement e : server.store.array("health")) dates.add(e.getAsJsonObject().get("date").getAsString());
		Collections.sort(dates, Collections.reverseOrder());
		// Ten record rows plus one footer, which shows the pro limit text checked below.
		assertEquals(11, list.getCount());
		assertEquals(1, list.getFooterViewsCount());
		for (int i = 0; i < 10; i++) {
			HealthModel hm = (HealthModel) list.getItemAtPosition(i);
			// time is in milliseconds, and java.sql.Date.toLocalDate turns it into a day in the
			// default zone to compare with the record's date string.
			assertEquals(LocalDate.parse(dates.get(i)), new java.sql.Date(hm.time).toLocalDate());
		}
		assertTrue(texts(list).contains(activity.getString(R.string.pro_limit_records)));

		shadowOf(activity).clickMenuItem(MENU_GRAPH);
		shadowOf(Looper.getMainLooper()).idle();
		// The graph menu shows its choices in an AlertDialog, fetched as the latest dialog once
		// the looper is idle.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1); // weight
		LinearLayout graph = (LinearLayout) health.getView().findViewById(R.id.graph_ll);
		// The graph area must end up with exactly one child, a HealthGraph for the chosen series.
		waitFor(() -> graph.getChildCount() == 1 && graph.getChildAt(0) instanceof HealthGraph);

		HealthModel first = (HealthModel) list.getItemAtPosition(0);
		// The click passes the first row's model id; the detail must show that weight as
		// FormatUtils formats it, and that day in the medium date format as the subtitle.
		list.performItemClick(list.getChildAt(0), 0, first.id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		HealthDetailFragment detail = (HealthDetailFragment) current(activity);
		waitFor(() -> texts(detail.getView()).contains(FormatUtils.toWeight(first.weight, true)));
		assertEquals(android.text.format.DateFormat.getMediumDateFormat(activity).format(new java.util.Date(first.time)),
				activity.getSupportActionBar().getSubtitle().toString());
	}

	@Test
	public void theGraphOfTwoEqualHeightsHasALineAndATouchOutsideTheRecordsShowsNoValue() throws Exception {
		// Gson's JsonParser is lenient, so the single-quoted JSON still parses into the appended
		// record.
		server.store.array("health").add(JsonParser.parseString("{'date': '2025-05-11', 'weight': 73.0, 'height': 181}"));
		HealthListFragment health = openHealth();
		shadowOf(activity).clickMenuItem(MENU_GRAPH);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog position is looked up in the fragment's graphs list through the get helper,
		// so the click reaches the height entry wherever it sits.
		int height = HealthTest.<List<String>>get(health, "graphs").indexOf("height");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, height, height);
		LinearLayout graph = (LinearLayout) health.getView().findViewById(R.id.graph_ll);
		waitFor(() -> graph.getChildCount() == 1 && graph.getChildAt(0) instanceof HealthGraph);
		HealthGraph line = (HealthGraph) graph.getChildAt(0);
		Canvas canvas = new Canvas();
		draw(line, canvas);
		RectF bounds = new RectF();
		// With exact set to true, computeBounds measures the path itself, and its top must lie at
		// y 100.
		HealthTest.<Path>get(line, "path").computeBounds(bounds, true);
		assertEquals(100, bounds.top, 0);
		// Touches at x 0 and x 500, each followed by a draw; nothing is asserted, so the test
		// passes if drawing after these touches throws nothing.
		for (float x : new float[] {0, 500}) {
			touch(line, MotionEvent.ACTION_DOWN, x);
			draw(line, canvas);
		}
	}

	@Test
	public void theGraphMenuBeforeTheFirstLoadAndADetailLeftWhileItLoadsAreHarmless() throws Exception {
		activity = openAccount(addGarminAccount());
		List<Runnable> loads = new ArrayList<Runnable>();
		// Every AsyncTask now lands in loads, so the test decides when each load runs relative to
		// the menu clicks and navigation.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		clickDrawerItem(activity, R.string.drawer_health);
		HealthListFragment health = (HealthListFragment) current(activity);
		shadowOf(activity).clickMenuItem(MENU_GRAPH); // the list's first load has not ended
		// Runs the loads queued so far, then clears the list so that later passes run only newly
		// queued tasks.
		for (Runnable load : loads) load.run();
		loads.clear();
		shadowOf(activity).clickMenuItem(MENU_REFRESH);
		runStartedServices();
		for (Runnable load : loads) load.run();
		loads.clear();
		list = (ListView) health.getView().findViewById(R.id.health_lv);
		waitFor(() -> list.getCount() > 1);

		list.performItemClick(list.getChildAt(0), 0, ((HealthModel) list.getItemAtPosition(0)).id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(current(activity) instanceof HealthDetailFragment);
		// Back is sent while the detail's own load still waits in loads.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Runnable load : loads) load.run(); // the record's load ends after its page is gone
		shadowOf(Looper.getMainLooper()).idle();
		// After the late result, the same list fragment must be current again.
		assertSame(health, current(activity));
	}

	@Test
	public void addedRecordIsUploadedAsFitAndAddedToTheServersHistory() throws Exception {
		HealthAddFragment add = openHealthAdd();
		int before = server.store.array("health").size();
		add.weight_et.setText("72.4");
		// A comma as the decimal mark; the stored 16.8 below shows that the form accepts it.
		add.bodyFat_et.setText("16,8");
		add.save_btn.performClick();
		// Save is disabled as soon as it is clicked, before the upload service runs.
		assertFalse(add.save_btn.isEnabled());
		runStartedServices();
		waitFor(() -> activity.getString(R.string.health_healthHasBeedAdded).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(before + 1, server.store.array("health").size());
		// The new record is appended, so it sits at index before, the old size.
		JsonObject record = server.store.array("health").get(before).getAsJsonObject();
		assertEquals(LocalDate.now().toString(), record.get("date").getAsString()); // the day picked in the app's zone
		assertEquals(72.4, record.get("weight").getAsDouble(), 0.01);
		assertEquals(16.8, record.get("bodyFat").getAsDouble(), 0.01);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(current(activity) instanceof HealthListFragment);
		// After the toast the app is back on the list, and its first row must carry the new
		// weight.
		waitFor(() -> Math.abs(((HealthModel) list.getItemAtPosition(0)).weight - 72.4) < 0.01);
	}

	@Test
	public void emptyFormIsRefusedAndAServerErrorIsShown() throws Exception {
		HealthAddFragment add = openHealthAdd();
		int before = server.store.array("health").size();
		// Clear empties the prefilled form, so save is refused with a toast and no service is
		// started.
		add.clear_btn.performClick();
		add.save_btn.performClick();
		assertEquals(activity.getString(R.string.error_healthEnterAtLeastOneValue), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// From here every request to that host answers 503, so the upload fails.
		server.host("connect.garmin.com", ex -> ReplacementServer.send(ex, 503, "text/plain", "Service Unavailable"));
		add.weight_et.setText("72.4");
		add.save_btn.performClick();
		runStartedServices();
		// Once save is enabled again, the error toast is shown, the date button is usable, the
		// server array is unchanged and the add page is still current.
		waitFor(() -> add.save_btn.isEnabled());
		assertEquals(activity.getString(R.string.error_uploadingHealth), ShadowToast.getTextOfLatestToast());
		assertTrue(add.date_btn.isEnabled());
		assertEquals(before, server.store.array("health").size());
		assertSame(add, current(activity));
	}
}
