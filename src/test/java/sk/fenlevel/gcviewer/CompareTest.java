/*
 * Drives the compare screen end to end against the stub server. fromList syncs a Garmin account,
 * selects rows in the activities list and presses compare or similar. The intent it returns is
 * then built into a CompareActivity or read for its ids. The main test walks the pager's three
 * pages in order (info cards, overlay graphs, map) and then a recreate, reading private fields
 * through get and finding views with page and cell. Other tests hold background loads back until
 * the screen is destroyed, draw a CompareLineGraph directly and parse its bitmap, and check which
 * activities the similar search returns.
 */
package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.fenlevel.gcviewer.adapterItem.ActivityItem;
import sk.fenlevel.gcviewer.fragments.CompareFragment;
import sk.fenlevel.gcviewer.fragments.CompareInfoFragment;
import sk.fenlevel.gcviewer.fragments.CompareMapFragment;
import sk.fenlevel.gcviewer.fragments.CompareOverlayGraphsFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.CompareLineGraph;
import stubs.server.Tcx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CompareTest extends AppTest {
	/**
	 * Menu item ids handed to clickMenuItem: one switches the graphs' x axis, the other opens the
	 * dialog that picks the info fields.
	 */
	private static final int MENU_X_TYPE = 1, MENU_INFO_FIELDS = 2;

	/** Syncs the account, opens its activities list as the launcher does, long-presses the rows of the given files and clicks the button. */
	private Intent fromList(int button, String... files) throws Exception {
		// The sync runs inside runService, so the list below reads a DB that is already filled. A
		// file that matches no row gets no long-press, and starting any activity but
		// CompareActivity fails the assertion.
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class).putExtra("accountId", accountId).putExtra("type", AccountModel.TYPE_GARMIN).putExtra("prefs", prefs());
		ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class, intent).setup().get();
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.activities_rv);
		// Waiting for every row to be a laid-out child, not only counted, makes
		// findViewHolderForAdapterPosition non-null for each position in the loop below.
		waitFor(() -> rv.getAdapter().getItemCount() == server.store.activities().size() && rv.getChildCount() == rv.getAdapter().getItemCount());
		for (String file : files) {
			for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
				if (((FastItemAdapter<ActivityItem>) rv.getAdapter()).getAdapterItem(i).getModel().id == activity(file).id) rv.findViewHolderForAdapterPosition(i).itemView.performLongClick();
			}
		}
		list.findViewById(button).performClick();
		// Idling the main looper runs what the click posted, so the compare intent is queued
		// before getNextStartedActivity reads it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The server also holds a run close to the morning run (same start, three days later). */
	@Before
	public void addTheTuesdayRun() throws Exception {
		serveTheTuesdayRun();
	}

	private static <T extends Fragment> T page(CompareFragment cf, Class<T> c) {
		// Looks only among the compare fragment's child fragments, so a page is found only once
		// the pager has created it; otherwise the AssertionError names the wanted class.
		for (Fragment f : cf.getChildFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
		throw new AssertionError(c);
	}

	/** The value shown under the given title on a compare card. */
	private static String cell(View v, String title) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String s = cell(g.getChildAt(i), title);
				if (s != null) return s;
			}
			// Reached only after no child matched, so the innermost matching group wins.
			// findViewById returns the first title_tv and text_tv in this subtree, so a group
			// holding several cards can match only through its first one. Leaf views and trees
			// without the title give null.
			View t = v.findViewById(R.id.title_tv);
			if (t != null && ((TextView) t).getText().toString().equals(title)) return ((TextView) v.findViewById(R.id.text_tv)).getText().toString();
		}
		return null;
	}

	@Test
	public void comparingTwoActivitiesShowsTheirDifferencesAndBothTracksOnTheGraphsAndTheMap() throws Exception {
		Intent intent = fromList(R.id.compare_btn, "morning_run.tcx", "tuesday_run.tcx");
		ActivityController<CompareActivity> controller = Robolectric.buildActivity(CompareActivity.class, intent).setup();
		CompareActivity c = controller.get();
		CompareFragment cf = (CompareFragment) c.getSupportFragmentManager().findFragmentById(R.id.compare_ft);
		PagerAdapter pages = ((ViewPager) cf.getView().findViewById(R.id.pager)).getAdapter();
		// The pager's adapter fills asynchronously; three pages means info, graphs and map all
		// exist.
		waitFor(() -> pages.getCount() == 3);
		ArrayList<ActivityModel> activities = get(cf, "activities");
		assertEquals(2, activities.size());
		Tcx.Stats tuesday = activity("tuesday_run.tcx").tcx.stats(), morning = activity("morning_run.tcx").tcx.stats();
		// The fragment's list holds the Tuesday run first, so card 0 belongs to the Tuesday run
		// and card 1 to the morning run.
		assertEquals(activity("tuesday_run.tcx").id, activities.get(0).id);

		// Info: tapping the first card makes it the reference; the other card shows the differences from it
		LinearLayout cards = (LinearLayout) page(cf, CompareInfoFragment.class).getView().findViewById(R.id.info_ll);
		assertEquals(2, cards.getChildCount());
		String distance = c.getString(R.string.activity_distance);
		// Before any tap, card 1 shows the morning run's own distance rather than a difference.
		assertEquals(FormatUtils.format(morning.distance, 6, true), cell(cards.getChildAt(1), distance));
		cards.getChildAt(0).performClick();
		assertEquals(2, cards.getChildCount());
		assertEquals(FormatUtils.format(tuesday.distance, 6, true), cell(cards.getChildAt(0), distance));
		// With the Tuesday run as reference, card 1 shows morning minus Tuesday; 5200 m against
		// 5000 m would show the formatted 200.
		assertEquals(FormatUtils.format(morning.distance - tuesday.distance, 6, true), cell(cards.getChildAt(1), distance));
		assertEquals(FormatUtils.format(morning.duration - tuesday.duration, 15, true), cell(cards.getChildAt(1), c.getString(R.string.activity_duration)));

		// the fields dialog adds a field to every card
		shadowOf(c).clickMenuItem(MENU_INFO_FIELDS);
		AlertDialog fields = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ticks the row at position 12 and confirms. The reference card must then show the Tuesday
		// run's hr[1] under the average heart rate title.
		fields.getListView().performItemClick(null, 12, 12);
		fields.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FormatUtils.format(tuesday.hr[1], 1, true), cell(cards.getChildAt(0), c.getString(R.string.activity_avgHeartRate)));

		// Graphs: every graph holds both tracks, by time or (after the x menu) by distance
		((ViewPager) cf.getView().findViewById(R.id.pager)).setCurrentItem(1);
		// Runs twice, first with the saved x type and then with the other. 1 - xType flips only
		// between 0 and 1, and the menu click at the end of each pass switches the axis for the
		// next pass.
		for (int xType : new int[] {prefs().xType, 1 - prefs().xType}) {
			List<CompareLineGraph> graphs = get(page(cf, CompareOverlayGraphsFragment.class), "clgs");
			assertFalse(graphs.isEmpty());
			for (CompareLineGraph g : graphs) {
				assertEquals(2, ((ActivityModel[]) get(g, "models")).length);
				assertEquals(xType, (int) get(g, "xType"));
			}
			shadowOf(c).clickMenuItem(MENU_X_TYPE);
		}

		// Map: both tracks with their kilometre markers; a tap shows each track's nearest point
		((ViewPager) cf.getView().findViewById(R.id.pager)).setCurrentItem(2);
		CompareMapFragment map = page(cf, CompareMapFragment.class);
		// The map comes through an asynchronous callback, so the test waits for the gm field and
		// both polylines before counting markers.
		waitFor(() -> get(map, "gm") != null && ((GoogleMap) get(map, "gm")).getPolylines().size() == 2);
		GoogleMap gm = get(map, "gm");
		// Two markers plus one per started kilometre of each track: 5200 m and 4800 m would give 2
		// + 6 + 5 = 13.
		assertEquals(2 + (int) Math.ceil(morning.distance / 1000) + (int) Math.ceil(tuesday.distance / 1000), gm.getMarkers().size());
		LatLng start = new LatLng(morning.beginLat, morning.beginLon);
		// Both runs start at the same place. A tap on the morning start must put each entry of
		// markers within 1e-6 degrees of that latitude and fill one vals_ll row per track.
		gm.getOnMapClickListener().onMapClick(start);
		assertEquals(2, ((ViewGroup) map.getView().findViewById(R.id.vals_ll)).getChildCount());
		for (Marker m : (List<Marker>) get(map, "markers")) assertEquals(start.latitude, m.getPosition().latitude, 1e-6);

		// a rotation keeps the three pages with the cards, the graphs and both tracks on the map
		controller.recreate();
		idle();
		assertEquals(3, ((ViewPager) cf.getView().findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(2, ((LinearLayout) page(cf, CompareInfoFragment.class).getView().findViewById(R.id.info_ll)).getChildCount());
		assertFalse(((List<?>) get(page(cf, CompareOverlayGraphsFragment.class), "clgs")).isEmpty());
		CompareMapFragment rotated = page(cf, CompareMapFragment.class);
		waitFor(() -> get(rotated, "gm") != null && ((GoogleMap) get(rotated, "gm")).getPolylines().size() == 2);
	}

	@Test
	public void closingTheCompareScreenWhileItLoadsIsHarmless() throws Exception {
		Intent intent = fromList(R.id.compare_btn, "morning_run.tcx", "tuesday_run.tcx");
		List<Runnable> loads = new ArrayList<Runnable>();
		// AsyncTask work is collected into loads instead of being run, so it can only finish after
		// destroy.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Robolectric.buildActivity(CompareActivity.class, intent).setup().pause().stop().destroy();
		// Running the held loads against the destroyed screen and idling must throw nothing; the
		// test asserts nothing beyond that.
		for (Runnable load : loads) load.run();
		idle();
	}

	/** The highest point that the graph drew: the least y of the paths drawn on its bitmap (as Robolectric's canvas notes them). */
	private static float top(CompareLineGraph graph) throws Exception {
		// Each captured group is the second coordinate of a Point( entry in the bitmap's
		// description.
		Matcher points = Pattern.compile("Point\\([^,]+,([^,]+),").matcher(shadowOf((Bitmap) get(graph, "bmp")).getDescription());
		// With no points drawn the result stays Float.MAX_VALUE.
		float top = Float.MAX_VALUE;
		while (points.find()) top = Math.min(top, Float.parseFloat(points.group(1)));
		return top;
	}

	@Test
	public void elevationsBelowSeaLevelReachTheTopOfTheCompareGraphAndAnEvenHeartRateIsALineInTheMiddle() throws Exception {
		// Two activities of ten samples each. The first column runs from 0 to 540 in steps of 60,
		// matching duration. The second runs from -12 to -3 for the first activity and from -11 to
		// -2 for the second, all below zero. The third stays at 140.
		ArrayList<ActivityModel> activities = new ArrayList<ActivityModel>();
		for (int a = 0; a < 2; a++) {
			TrackModel track = new TrackModel();
			track.addType(23, 0, 1);
			track.addType(0, 1, 1);
			track.addType(1, 2, 1);
			// Called after the three addType calls and before the ten addValue rows, with the
			// count of samples that follow.
			track.preProcessTypes(10);
			for (int i = 0; i < 10; i++) {
				track.addValue(0, i, i * 60);
				track.addValue(1, i, -12 + i + a);
				track.addValue(2, i, 140);
			}
			ActivityModel am = new ActivityModel();
			am.track2 = track;
			am.duration = 540;
			activities.add(am);
		}
		float[] tops = new float[2];
		for (int type : new int[] {0, 1}) { // elevation, heart rate
			CompareLineGraph graph = new CompareLineGraph(RuntimeEnvironment.getApplication()); // as CompareOverlayGraphsFragment adds it
			graph.setActivities(activities, type, 0, prefs());
			// Each poll draws on a fresh canvas until the graph has built its bitmap; top then
			// reads the paths recorded on that bitmap.
			waitFor(() -> { draw(graph, new Canvas()); return get(graph, "bmp") != null; });
			tops[type] = top(graph);
		}
		// The elevation graph's highest point must land at y = 5 and the flat heart-rate line at y
		// = 100, each within 0.01.
		assertArrayEquals(new float[] {5, 100}, tops, 0.01f);
	}

	@Test
	public void similarFindsTheActivityThatStartedCloseWithTheSameSubtypeAndNotAFarOne() throws Exception {
		long[] ids = fromList(R.id.similar_btn, "tuesday_run.tcx").getLongArrayExtra("ids");
		// Sorting makes the check independent of the order of ids in the intent; the selected run
		// itself is among them.
		Arrays.sort(ids);
		assertArrayEquals(new long[] {activity("morning_run.tcx").id, activity("tuesday_run.tcx").id}, ids);
	}

	@Test
	public void similarLeavesOutACloseActivityOfAnotherSubtype() throws Exception {
		// The subtype is changed before fromList syncs, so only the selected run is left in the
		// ids.
		activity("morning_run.tcx").subtype = "trail_running";
		assertArrayEquals(new long[] {activity("tuesday_run.tcx").id}, fromList(R.id.similar_btn, "tuesday_run.tcx").getLongArrayExtra("ids"));
	}
}
