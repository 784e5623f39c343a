/*
 * Robolectric tests for the activity detail screen and the screens it opens, run against the stub
 * server: info, laps and graph pages, caching the track in a file, refresh and delete, the graph
 * menu, graph details with its distribution, running-dynamics colour ranges, the map and its tile
 * overlays, comments and likes, renaming, local TCX files and the two TCX parsers. Most tests sync
 * an account with synced or signedInRun, open DetailActivity with open, which waits until the
 * pager has at least three pages, and then act through menu ids, dialogs and touches. Private
 * fields are read with get, and some tests hold AsyncTasks back through a replaced executor to
 * check late results after the screen is gone.
 */
package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import sk.fenlevel.gcviewer.adapters.ActivityDetailPageAdapter;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GarminSaveTask2;
import sk.fenlevel.gcviewer.components.ITaskListener;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.components.MapTileProvider;
import sk.fenlevel.gcviewer.components.TCXHandler;
import sk.fenlevel.gcviewer.components.TCXHandler2;
import sk.fenlevel.gcviewer.components.TrackLoadTask;
import sk.fenlevel.gcviewer.fragments.ActivityDetailFragment;
import sk.fenlevel.gcviewer.fragments.ActivityGraphsFragment;
import sk.fenlevel.gcviewer.fragments.ActivityInfoFragment;
import sk.fenlevel.gcviewer.fragments.ActivityLapsFragment;
import sk.fenlevel.gcviewer.fragments.ActivityLapsListFragment;
import sk.fenlevel.gcviewer.fragments.ActivityMapFragment;
import sk.fenlevel.gcviewer.fragments.CommentsFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.views.DistributionGraph;
import sk.fenlevel.gcviewer.views.LineGraph;
import stubs.server.ReplacementServer;
import stubs.server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityDetailTest extends AppTest {
	/**
	 * Menu item ids as clickMenuItem receives them for the detail and graph menus.
	 */
	private static final int MENU_LOCK = 0, MENU_GRAPHS = 4, MENU_LAP_DISTANCE = 5, MENU_X_TYPE = 8, MENU_MAP = 1, MENU_REFRESH = 2, MENU_DELETE = 3, MENU_COMMENTS = 6, MENU_LIKES = 7, MENU_MODIFY = 9, MENU_MODIFY_CATEGORY = 10, MENU_MODIFY_EVENT_TYPE = 12;

	/** Syncs the account's activities as the app does and returns the server's activity made from the given TCX file. */
	private Store.Activity synced(String file) throws Exception {
		long accountId = addGarminAccount();
		// Runs the list service as a sync would, so the activity is in the database before any
		// detail opens.
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		return activity(file);
	}

	/** Signs in as a new user does, runs the sync that the sign-in starts (colour ranges included) and returns the run with running dynamics. */
	private Store.Activity signedInRun() throws Exception {
		LoginActivity login = signInToGarmin(server.store.password);
		// The sign-in screen finishes before the sync it started is run.
		waitFor(login::isFinishing);
		runStartedServices();
		return activity("morning_run.tcx");
	}

	/** The range gives the middle of each of the account's downloaded colour ranges (stubs/data, by name) its colour. */
	private void assertDownloaded(String name, RangeModel range) {
		assertNotNull(name, range);
		// Each downloaded range has a min, a max and a colour string, and its midpoint must map to
		// that colour.
		for (JsonElement e : server.store.object("colorRanges").getAsJsonArray(name)) {
			JsonObject r = e.getAsJsonObject();
			assertEquals(name, Color.parseColor(r.get("color").getAsString()), range.getColor((r.get("min").getAsDouble() + r.get("max").getAsDouble()) / 2));
		}
	}

	/**
	 * Parallel arrays: entry i pairs a range name from the server data with the graph type and the
	 * map-overlay title that use it.
	 */
	private static final String[] RANGE_NAMES = {"Cadence", "VerticalOscillation", "GroundContactTime"};
	private static final int[] RANGE_TYPES = {22, 28, 27}, RANGE_TITLES = {R.string.optionsMapType_doubleCadence, R.string.optionsMapType_verticalOscillation, R.string.optionsMapType_groundContactTime};

	/** Starts DetailActivity with the intent that AllActivitiesFragment (or BrowseFileActivity) gives and waits for the track pages. */
	private DetailActivity open(Intent intent) throws Exception {
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// A count of three or more is taken as the track pages being present.
		waitFor(() -> pages(d).getCount() >= 3);
		return d;
	}

	private DetailActivity open(long id) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("prefs", prefs()).putExtra("_id", id).putExtra("type", 0));
	}

	private static ActivityDetailPageAdapter pages(DetailActivity d) {
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		// Before the pager has an adapter, an empty one is returned, so getCount is 0 and waitFor
		// keeps polling.
		return pager.getAdapter() == null ? new ActivityDetailPageAdapter(d.getSupportFragmentManager(), new ActivityModel(), d, null, null) : (ActivityDetailPageAdapter) pager.getAdapter();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens a synced run and compares it with the server's TCX: info cells exist, lap count and a
	 * lap distance match, and the track holds one sample of type 25 per TCX point. A lap tap must
	 * switch the pager to the graphs page and record that lap there.
	 */
	@Test
	public void detailShowsInfoLapsAndGraphsOfTheServersTrackAndALapClickSelectsItInTheGraphs() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		ActivityDetailPageAdapter adapter = pages(d);
		ActivityModel am = d.getActivity();
		assertTrue(((ViewGroup) adapter.getItem(0).getView().findViewById(R.id.info_dtv)).getChildCount() > 0);
		assertTrue(adapter.getItem(adapter.getGraphsPage()) instanceof ActivityGraphsFragment);
		assertTrue(((ViewGroup) adapter.getItem(adapter.getGraphsPage()).getView().findViewById(R.id.holder_ll)).getChildCount() > 0);
		assertEquals(a.tcx.laps.size(), am.laps.size());
		assertEquals(a.tcx.laps.get(1).distance, am.laps.get(1).distance, 0.01);
		assertEquals(a.tcx.points().size(), am.track2.getByType(25).length);
		ListView laps = (ListView) adapter.getItem(1).getView().findViewById(R.id.laps_lv);
		assertEquals(a.tcx.laps.size(), laps.getAdapter().getCount());
		laps.performItemClick(null, 1, 1);
		assertEquals(adapter.getGraphsPage(), ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
		// lastSelectedLap is the graphs fragment's private record of the chosen lap.
		assertEquals(1, (int) get(adapter.getItem(adapter.getGraphsPage()), "lastSelectedLap"));
	}

	/**
	 * The detail is paused and stopped while its load is blocked on the database lock, then
	 * restarted and resumed, and the track must still appear.
	 */
	@Test
	public void aDetailLeftWhileItLoadsShowsTheTrackWhenTheUserComesBack() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		ActivityController<DetailActivity> c;
		synchronized (DB.class) { // the load waits for the database until the user has left
			c = Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
					.putExtra("prefs", prefs()).putExtra("_id", a.id).putExtra("type", 0)).setup().pause().stop();
		}
		// The lock is released before the restart, so the load can go on.
		c.restart().resume();
		waitFor(() -> pages(c.get()).getCount() >= 3);
		assertEquals(a.tcx.points().size(), c.get().getActivity().track2.getByType(25).length);
	}

	/**
	 * Copies the stub data to a temporary directory, adds two pool swims to its account file and
	 * restarts the stub server on that copy. The first swim must list four lengths as swim laps,
	 * the second being 25 m with 19 strokes, and the second swim, with equal strokes in each
	 * length, must draw its stroke bars with equal tops.
	 */
	@Test
	public void aPoolSwimShowsItsLengthsAsSwimLaps() throws Exception {
		File data = Files.createTempDirectory("swim").toFile();
		// The stub data is copied so the added swims never touch the shared files.
		for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(new File(data, "account.json").toPath()), "UTF-8")).getAsJsonObject();
		// In each length pair the second number is the stroke count, so [33, 19] is read back as
		// 19 strokes, and the pool length gives each length its 25 m.
		account.add("poolSwims", JsonParser.parseString("[{'file': 'pool_swim', 'start': '2025-05-12T18:00:00Z', 'poolLength': 25, 'lengths': [[31, 18], [33, 19], [40, 0], [32, 18]]}, {'file': 'even_swim', 'start': '2025-05-13T18:00:00Z', 'poolLength': 25, 'lengths': [[30, 16], [31, 16]]}]"));
		Files.write(new File(data, "account.json").toPath(), account.toString().getBytes("UTF-8"));
		server = ReplacementServer.start(data, new File("target/stubs.p12"), "changeit".toCharArray());
		DetailActivity d = open(synced("pool_swim").id);
		ActivityDetailPageAdapter adapter = pages(d);
		assertTrue(d.getActivity().isSwim);
		// For a swim the third page is the laps fragment.
		assertTrue(adapter.getItem(2) instanceof ActivityLapsFragment);
		ListView laps = (ListView) adapter.getItem(1).getView().findViewById(R.id.laps_lv);
		assertEquals(4, laps.getAdapter().getCount());
		assertEquals(25, ((SwimLapModel) laps.getAdapter().getItem(1)).distance, 0);
		assertEquals(19, ((SwimLapModel) laps.getAdapter().getItem(1)).numStrokes, 0);

		DetailActivity even = open(activity("even_swim").id); // the same strokes in every length: full bars
		((ViewPager) even.findViewById(R.id.pager)).setCurrentItem(2);
		// Runs the posted page switch before drawing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Recorder canvas = new Recorder();
		draw(pages(even).getItem(2).getView().findViewById(R.id.strokes_lg), canvas);
		// Recorder keeps the top of each drawn bar; equal counts give equal tops.
		assertEquals(Arrays.asList(5f, 5f), canvas.tops);
	}

	/**
	 * Opening the detail downloads the track and saves it as <id>.track2 in the app's external
	 * files directory; a second open, after the server's laps are emptied, must read that file and
	 * give the same types and values.
	 */
	@Test
	public void theDownloadedTrackReadsBackFromItsFileWithTheSameValues() throws Exception {
		Store.Activity a = synced("evening_ride.tcx");
		TrackModel downloaded = open(a.id).getActivity().track2;
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), a.id + ".track2").exists());
		a.tcx.laps.clear(); // the server can no longer answer: the second detail reads the file
		TrackModel cached = open(a.id).getActivity().track2;
		// A separate object shows that the second track was built anew and not shared.
		assertNotSame(downloaded, cached);
		for (int type = 0; type <= 35; type++) {
			assertEquals("type " + type, downloaded.hasType(type), cached.hasType(type));
			// Type 31 is compared for presence only; every other type is compared for values too,
			// within 1e-9.
			if (downloaded.hasType(type) && type != 31) assertArrayEquals("type " + type, downloaded.getByType(type), cached.getByType(type), 1e-9);
		}
	}

	/**
	 * Builds a three-sample track with a time column and a temperature column, runs
	 * processTemperature(true), and checks that the converted values, not the raw ones, survive
	 * saving and reloading the track file.
	 */
	@Test
	public void convertedTemperaturesAreWhatTheTrackFileKeeps() throws Exception {
		TrackModel track = new TrackModel();
		track.addType(23, 0, 1);
		track.addType(35, 1, 1);
		track.addType(-1, 2, 1);
		track.preProcessTypes(3);
		for (int i = 0; i < 3; i++) {
			track.addValue(0, i, i * 10);
			track.addValue(1, i, 50 + i * 9);
		}
		track.processTemperature(true);
		assertEquals(1010, track.getByType(35)[0], 1e-9);
		ActivityModel am = new ActivityModel();
		am.id = 77;
		am.track2 = track;
		// saveTrack writes the file for id 77; the reload reads it back through TrackLoadTask with
		// a listener that ignores progress and completion.
		assertTrue(GarminSaveTask2.saveTrack(am, RuntimeEnvironment.getApplication(), null));
		ActivityModel reloaded = new ActivityModel();
		reloaded.id = 77;
		new TrackLoadTask(0, reloaded, new ITaskListener() {
			@Override
			public void onTaskProgress(AsyncTask task) {
			}

			@Override
			public void onTaskComplete(AsyncTask task) {
			}
		}, RuntimeEnvironment.getApplication(), null).execute();
		// The load runs in the background and fills reloaded.track2.
		waitFor(() -> reloaded.track2 != null);
		assertEquals(3, reloaded.track2.size());
		assertArrayEquals(track.getByType(35), reloaded.track2.getByType(35), 1e-9);
		assertArrayEquals(track.getByType(23), reloaded.track2.getByType(23), 1e-9);
	}

	/**
	 * Renames the activity on the server, then checks that Refresh starts a single-activity sync,
	 * that running it closes the detail and reopens it with the same id and the new name, and that
	 * Delete, once confirmed, removes the activity from the database and closes the screen.
	 */
	@Test
	public void refreshReloadsTheActivityAndDeleteRemovesIt() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		a.name = "Renamed on the web";
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		// The started-service queue was drained just before, so the next service is the one this
		// click starts.
		shadowOf(d).clickMenuItem(MENU_REFRESH);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GarminActivitiesListService.TYPE_SINGLE, service.getIntExtra("type", -1));
		runService(service);
		// The detail closes itself once the refresh is done and starts itself again.
		assertTrue(d.isFinishing());
		Intent again = shadowOf(d).getNextStartedActivity();
		assertEquals(a.id, again.getLongExtra("_id", 0));
		DetailActivity reloaded = open(again);
		assertEquals("Renamed on the web", reloaded.getActivity().name);
		assertEquals(4101, reloaded.getActivity().courseId); // Riverside loop, as stubs/data gives it
		shadowOf(reloaded).clickMenuItem(MENU_DELETE);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(db.getActivity(a.id, prefs()));
		assertTrue(reloaded.isFinishing());
	}

	/**
	 * On the graphs page the X-axis item flips prefs.xType between 0 and 1, Lock enables graph
	 * touches and stops paging, unchecking a graph in the graphs dialog removes one view, and a
	 * 200 m lap distance splits the laps list by that length.
	 */
	@Test
	public void graphMenuSwitchesTheAxisLocksAndChoosesGraphTypesAndLapDistance() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		ActivityDetailPageAdapter adapter = pages(d);
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		pager.setCurrentItem(adapter.getGraphsPage());
		ViewGroup graphs = (ViewGroup) adapter.getItem(adapter.getGraphsPage()).getView().findViewById(R.id.holder_ll);
		int xType = prefs().xType, count = graphs.getChildCount();
		shadowOf(d).clickMenuItem(MENU_X_TYPE);
		assertEquals(1 - xType, prefs().xType);
		shadowOf(d).clickMenuItem(MENU_LOCK);
		// touchEnabled and pagingEnabled are private fields read by reflection.
		assertTrue((boolean) get(graphs.getChildAt(0), "touchEnabled"));
		assertFalse((boolean) get(pager, "pagingEnabled"));
		shadowOf(d).clickMenuItem(MENU_GRAPHS);
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the list binds its checked items
		shadowOf(dialog()).clickOnItem(2); // heart rate off
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(count - 1, graphs.getChildCount());
		shadowOf(d).clickMenuItem(MENU_LAP_DISTANCE);
		shadowOf(dialog()).clickOnItem(1); // 200 m
		ListView laps = (ListView) adapter.getItem(1).getView().findViewById(R.id.laps_lv);
		// The split count is the last point's distance over 200 m, rounded up: a track ending at
		// 1170 m gives ceil(5.85) = 6 laps.
		assertEquals((int) Math.ceil(a.tcx.points().get(a.tcx.points().size() - 1).dist / 200), laps.getAdapter().getCount());
	}

	/**
	 * A tap on the first graph opens GraphDetailsActivity with a line graph and a
	 * DistributionGraph of the same channel. Selecting 20–70 % of the line's width must fill the
	 * histogram's selection bars, and dragging over the histogram from 10 % to 60 % must give the
	 * line graph a value area with maxArea above minArea.
	 */
	@Test
	public void graphDetailsShowsASelectionOnTheLineGraphInTheDistributionAndBack() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		ActivityDetailPageAdapter adapter = pages(d);
		((ViewGroup) adapter.getItem(adapter.getGraphsPage()).getView().findViewById(R.id.holder_ll)).getChildAt(0).performClick();
		Intent intent = shadowOf(d).getNextStartedActivity();
		assertEquals(GraphDetailsActivity.class.getName(), intent.getComponent().getClassName());
		GraphDetailsActivity g = Robolectric.buildActivity(GraphDetailsActivity.class, intent).setup().get();
		LineGraph line = (LineGraph) g.findViewById(R.id.graph_lg);
		DistributionGraph dist = (DistributionGraph) g.findViewById(R.id.distribution_dg);
		// Waits for both the histogram bins and a laid-out line graph, since the touches need a
		// width.
		waitFor(() -> get(dist, "bins") != null && line.getWidth() > 0);
		float w = line.getWidth();
		doubleTapAndDrag(line, w * 0.2f, w * 0.7f);
		int[] selected = get(dist, "selBins");
		assertTrue(Arrays.stream(selected).sum() > 0);
		touch(dist, MotionEvent.ACTION_DOWN, dist.getWidth() * 0.1f);
		touch(dist, MotionEvent.ACTION_MOVE, dist.getWidth() * 0.6f);
		// Double.MIN_VALUE in minArea means no area, so any other value shows that the listener
		// was called.
		assertNotEquals(Double.MIN_VALUE, (double) get(line, "minArea"), 0);
		assertTrue((double) get(line, "maxArea") > (double) get(line, "minArea"));
	}

	/**
	 * Builds a track with distances from 5 m in 10 m steps, elevations cycling from -4 down to
	 * -10, a constant temperature and no time column, and draws it by distance. The selection must
	 * report the elevation range -10..-4 over samples 0..20, zooming must keep a negative maximum,
	 * and the constant channel must draw a flat path with its top at 100.
	 */
	@Test
	public void aGraphOfATrackWithoutTimesDrawsByDistanceSelectsAndZoomsValuesBelowZeroAndDrawsEqualValues() throws Exception {
		TrackModel track = new TrackModel(); // distances from 5 m, elevations below sea level, an even temperature, no times
		track.addType(24, 0, 1);
		track.addType(0, 1, 1);
		track.addType(35, 2, 1);
		track.preProcessTypes(20);
		for (int i = 0; i < 20; i++) {
			track.addValue(0, i, 5 + i * 10);
			// i % 7 runs from 0 to 6, so every elevation lies between -4 and -10, below zero.
			track.addValue(1, i, -4 - i % 7);
			track.addValue(2, i, 1012);
		}
		ActivityModel am = new ActivityModel();
		am.track2 = track;
		double[] limits = new double[4];
		LineGraph line = new LineGraph(RuntimeEnvironment.getApplication()); // as ActivityDetailGraphsFragment sets it up
		line.setInSelectionMode();
		line.setLimitsListener((min, max, left, right) -> System.arraycopy(new double[] {min, max, left, right}, 0, limits, 0, 4));
		line.setPoints(am, 0, 0, true, prefs(), Double.MIN_VALUE);
		android.graphics.Canvas canvas = new android.graphics.Canvas();
		// Redraws on each poll until the graph has its bitmap.
		waitFor(() -> { draw(line, canvas); return get(line, "bmp") != null; });
		assertTrue((double) get(line, "realMaxValue") < 0);
		touch(line, MotionEvent.ACTION_DOWN, 200);
		draw(line, canvas);
		touch(line, MotionEvent.ACTION_UP, 200);
		doubleTapAndDrag(line, 0, 400);
		// Dragging over the full width reports min -10, max -4 and sample bounds 0 and 20.
		assertArrayEquals(new double[] {-10, -4, 0, 20}, limits, 0);
		line.setScale(0.5f, 0, 0.5, 0.25, null);
		waitFor(() -> { draw(line, canvas); return get(line, "bmp") != null; });
		assertTrue((double) get(line, "zoomMax") < 0);

		LineGraph even = new LineGraph(RuntimeEnvironment.getApplication()); // as the graphs page adds it
		even.setPoints(am, 35, 1, false, prefs(), Double.MIN_VALUE);
		waitFor(() -> { draw(even, canvas); return get(even, "bmp") != null; });
		android.graphics.RectF bounds = new android.graphics.RectF();
		ActivityDetailTest.<android.graphics.Path>get(even, "path").computeBounds(bounds, true);
		assertEquals(100, bounds.top, 0);
	}

	/**
	 * Turns on the three running-dynamics graphs in the default prefs, opens a signed-in user's
	 * run and checks that each graph's colour ranges are those downloaded for it.
	 */
	@Test
	public void aRunsRunningDynamicsGraphsAreColouredByTheDownloadedRanges() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("graphs_cadence", true)
				.putBoolean("graphs_vertical_oscillation", true).putBoolean("graphs_ground_contact_time", true).commit();
		DetailActivity d = open(signedInRun().id);
		List<LineGraph> graphs = get(pages(d).getItem(pages(d).getGraphsPage()), "graphs");
		List<Integer> types = new ArrayList<Integer>();
		// The graph type is private, so it is read by reflection to find each graph.
		for (LineGraph g : graphs) types.add(get(g, "type"));
		assertFalse(types.contains(3)); // double cadence in place of cadence
		for (int i = 0; i < RANGE_NAMES.length; i++) {
			LineGraph g = graphs.get(types.indexOf(RANGE_TYPES[i]));
			// Ranges arrive after the graph is created, so the test waits for them.
			waitFor(() -> get(g, "ranges") != null);
			assertDownloaded(RANGE_NAMES[i], get(g, "ranges"));
		}
	}

	/**
	 * The map must show one polyline point per TCX point and markers for start, finish and laps.
	 * Three taps on menu item 1 reach no base map, with a tile overlay on top; then each
	 * running-dynamics overlay picked from menu item 0 must carry that channel's type and
	 * downloaded ranges, and the track line is hidden under an overlay.
	 */
	@Test
	public void mapShowsTheTrackLapsAndEndsCyclesMapTypesAndColoursAnOverlayWithTheAccountsRanges() throws Exception {
		Store.Activity a = signedInRun();
		DetailActivity d = open(a.id);
		shadowOf(d).clickMenuItem(MENU_MAP);
		Intent intent = shadowOf(d).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		ActivityMapFragment f = (ActivityMapFragment) m.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The map and its polyline appear asynchronously.
		waitFor(() -> get(f, "gm") != null && !((GoogleMap) get(f, "gm")).getPolylines().isEmpty());
		GoogleMap gm = get(f, "gm");
		assertEquals(a.tcx.points().size(), gm.getPolylines().get(0).getPoints().size());
		assertTrue(gm.getMarkers().size() >= 3); // start, finish and the laps ended before the finish
		for (int i = 0; i < 3; i++) shadowOf(m).clickMenuItem(1);
		assertEquals(GoogleMap.MAP_TYPE_NONE, gm.getMapType());
		TileOverlay osm = gm.getTileOverlays().get(gm.getTileOverlays().size() - 1);
		// Tile URLs put the zoom first, then x and y: x 1 and y 2 at zoom 3 give the path 3/1/2.
		assertTrue(((UrlTileProvider) osm.getTileProvider()).getTileUrl(1, 2, 3).toString().startsWith("http://tile.openstreetmap.org/3/1/2"));

		for (int i = 0; i < RANGE_NAMES.length; i++) {
			shadowOf(m).clickMenuItem(0);
			List<String> overlays = new ArrayList<String>();
			for (int j = 0; j < dialog().getListView().getAdapter().getCount(); j++) overlays.add(dialog().getListView().getAdapter().getItem(j).toString());
			// Plain cadence must not be among the offered overlays.
			assertFalse(overlays.contains(m.getString(R.string.optionsMapType_cadence)));
			shadowOf(dialog()).clickOnItem(overlays.indexOf(m.getString(RANGE_TITLES[i])));
			// The newest tile overlay is the one just chosen.
			MapTileProvider tiles = (MapTileProvider) gm.getTileOverlays().get(gm.getTileOverlays().size() - 1).getTileProvider();
			assertEquals(RANGE_TYPES[i], (int) get(tiles, "type"));
			assertDownloaded(RANGE_NAMES[i], get(tiles, "range"));
		}
		assertFalse(gm.getPolylines().get(0).isVisible());
	}

	/**
	 * Checks fromLatLng against the usual Web Mercator tile maths at zoom 10, with 1024 tiles a
	 * side: x = floor((17.1082 + 180) / 360 · 1024) = floor(560.66) = 560, and y = floor((1 −
	 * ln(tan φ + sec φ) / π) / 2 · 1024) with φ = 48.1352° gives floor(355.4) = 355.
	 */
	@Test
	public void aPlaceIsInTheMapTileThatDrawsIt() {
		android.graphics.Point tile = MapTileProvider.fromLatLng(new com.google.android.gms.maps.model.LatLng(48.1352, 17.1082), 10);
		assertEquals(560, tile.x);
		assertEquals(355, tile.y);
	}

	/**
	 * Loads the activity's two comments from the server, posts a third while a tap on a row comes
	 * in before the post's result reaches the UI thread, likes the second comment, and toggles the
	 * activity's own like on and off while another user's like stays.
	 */
	@Test
	public void commentsAndLikesComeFromTheServerAndChangesGoBackToIt() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		ActivityDetailFragment adf = (ActivityDetailFragment) d.getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		// Comments load in the background after the detail opens.
		waitFor(() -> get(adf, "comments") != null);
		shadowOf(d).clickMenuItem(MENU_COMMENTS);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		CommentsFragment cf = (CommentsFragment) d.getSupportFragmentManager().findFragmentByTag("commentsFragment");
		ListView list = (ListView) cf.getView().findViewById(R.id.comments_lv);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(server.store.comments(a).get(0).get("body").getAsString(), ((TextView) first.findViewById(R.id.text_tv)).getText().toString());

		String text = "Great run, 5 km & 25% faster!";
		((EditText) cf.getView().findViewById(R.id.comment_et)).setText(text);
		List<Runnable> posts = new ArrayList<Runnable>();
		// The post task is captured instead of executed, and the override is removed right after
		// so later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(posts::add);
		cf.getView().findViewById(R.id.addComment_btn).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		posts.get(0).run();
		View row = list.getChildAt(0); // a tap on a comment before the post's result reaches the UI thread
		// A synthetic down and up in the middle of the first row.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(text, server.store.comments(a).get(2).get("body").getAsString());
		assertEquals(text, ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text_tv)).getText().toString());

		// Clicking the second comment likes it on the server under the account's display name.
		list.performItemClick(first, 1, list.getAdapter().getItemId(1));
		JsonObject second = server.store.comments(a).get(1);
		waitFor(() -> second.getAsJsonArray("likes").toString().contains(server.store.displayName));

		shadowOf(d).clickMenuItem(MENU_LIKES);
		// The first Likes click adds the account's like and the second removes it.
		waitFor(() -> a.likes.contains(server.store.displayName));
		shadowOf(d).clickMenuItem(MENU_LIKES);
		waitFor(() -> !a.likes.contains(server.store.displayName));
		assertTrue(a.likes.contains("eva_runs"));
	}

	/**
	 * Holds every AsyncTask back and runs them one at a time only until the fragment has its
	 * activity model, then destroys the screen and runs the rest; the test passes if those late
	 * results do not throw.
	 */
	@Test
	public void leavingTheDetailWhileItsCommentsLoadIsHarmless() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("prefs", prefs()).putExtra("_id", a.id).putExtra("type", 0)).setup();
		ActivityDetailFragment adf = (ActivityDetailFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		while (get(adf, "am") == null) { // the activity's load from the DB, which starts the track's and the comments' loads
			loads.remove(0).run();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		controller.pause().stop().destroy();
		for (Runnable load : loads) load.run();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Renames the activity and changes its subtype and event type through the modify dialogs,
	 * waiting for each change on the server's copy before checking the database row.
	 */
	@Test
	public void renameCategoryAndEventTypeChangeTheDbAndTheServer() throws Exception {
		Store.Activity a = synced("morning_run.tcx");
		DetailActivity d = open(a.id);
		shadowOf(d).clickMenuItem(MENU_MODIFY);
		// The rename dialog's view is the EditText itself.
		EditText name = (EditText) shadowOf(dialog()).getView();
		name.setText("Sunday long run");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.name.equals("Sunday long run"));
		assertEquals("Sunday long run", db.getActivity(a.id, prefs()).name);

		shadowOf(d).clickMenuItem(MENU_MODIFY_CATEGORY);
		shadowOf(dialog()).clickOnItem(4); // running / trail_running
		waitFor(() -> a.subtype.equals("trail_running"));
		assertEquals("trail_running", db.getActivity(a.id, prefs()).subactivityType);

		shadowOf(d).clickMenuItem(MENU_MODIFY_EVENT_TYPE);
		shadowOf(dialog()).clickOnItem(1);
		// The expected event type is the value at the clicked index in event_type_values.
		String race = d.getResources().getStringArray(R.array.event_type_values)[1];
		waitFor(() -> a.eventType.equals(race));
		assertEquals(race, db.getActivity(a.id, prefs()).eventType);
	}

	/**
	 * Puts a run and a ride as TCX files in external storage, the ride's times without
	 * milliseconds, opens them through the launcher's last accounts entry and the file browser,
	 * and checks each detail's sport, laps and track columns.
	 */
	@Test
	public void aLocalTcxFileOpensFromTheLauncherAndASecondFileShowsItself() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.copy(new File("stubs/data/morning_run.tcx").toPath(), new File(dir, "a_run.tcx").toPath());
		String ride = new String(Files.readAllBytes(new File("stubs/data/evening_ride.tcx").toPath()), "UTF-8");
		Files.write(new File(dir, "b_ride.tcx").toPath(), ride.replace(".000Z", "Z").getBytes("UTF-8"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView accounts = (ListView) main.findViewById(R.id.accounts_lv);
		// The last accounts entry opens the file browser.
		accounts.performItemClick(null, accounts.getAdapter().getCount() - 1, 0);
		Intent browse = shadowOf(main).getNextStartedActivity();
		ActivityController<BrowseFileActivity> bc = Robolectric.buildActivity(BrowseFileActivity.class, browse).setup();
		ListView files = (ListView) bc.get().findViewById(R.id.files_lv);
		String[] sports = {"running", "cycling"};
		int[] laps = {2, 1};
		for (int i = 0; i < 2; i++) {
			files.performItemClick(null, i, i);
			Intent intent = shadowOf(bc.get()).getNextStartedActivity();
			// Files open the detail with type 3.
			assertEquals(3, intent.getIntExtra("type", -1));
			// The browser is paused and stopped while the detail is shown and restarted
			// afterwards, as when the user goes back.
			bc.pause().stop();
			ActivityModel am = open(intent).getActivity();
			assertEquals(sports[i], am.activityType);
			assertEquals(laps[i], am.laps.size());
			assertTrue(am.track2.hasType(25) && am.track2.hasType(1));
			assertTrue(am.track2.getMax(23) > 0);
			bc.restart().resume();
		}
	}

	/**
	 * Parses the same run three ways, with milliseconds, without them, and two hours later in a
	 * +02:00 zone, using both TCX handlers, and requires the same begin time, lap start and track
	 * times from each.
	 */
	@Test
	public void tcxTimesAreReadWithOrWithoutMillisecondsAndInTheirZone() throws Exception {
		String run = new String(Files.readAllBytes(new File("stubs/data/morning_run.tcx").toPath()), "UTF-8");
		// T07 becomes T09 with a +02:00 offset, which is the same instant as the original UTC
		// time.
		String[] files = {run, run.replace(".000Z", "Z"), run.replace("T07:", "T09:").replace(".000Z", "+02:00")};
		ActivityModel[] models = new ActivityModel[3], garmin = new ActivityModel[3];
		for (int i = 0; i < 3; i++) {
			models[i] = new ActivityModel();
			garmin[i] = new ActivityModel();
			SAXParserFactory f = SAXParserFactory.newInstance();
			// Namespace awareness is switched on before parsing, since TCX elements live in an XML
			// namespace.
			f.setNamespaceAware(true);
			f.newSAXParser().parse(new java.io.ByteArrayInputStream(files[i].getBytes("UTF-8")), new TCXHandler(models[i]));
			f.newSAXParser().parse(new java.io.ByteArrayInputStream(files[i].getBytes("UTF-8")), new TCXHandler2(garmin[i]));
		}
		assertEquals(java.time.Instant.parse("2025-05-10T07:30:00Z").toEpochMilli(), models[0].beginTimeLong);
		for (int i = 1; i < 3; i++) {
			assertEquals(models[0].beginTimeLong, models[i].beginTimeLong);
			assertEquals(models[0].laps.get(1).startTime, models[i].laps.get(1).startTime);
			assertEquals(models[0].laps.get(1).startTime, garmin[i].laps.get(1).startTime);
			double[] times = models[i].track2.getByType(23);
			assertTrue(times[times.length - 1] > 0);
			assertArrayEquals(models[0].track2.getByType(23), times, 0);
		}
		assertEquals(681.7, garmin[0].laps.get(1).distance, 0); // the lap's own, not its last track point's
	}

	/**
	 * avgCadence and avgPower must equal the means of the ride's samples above zero, so zero
	 * samples are left out of the averages.
	 */
	@Test
	public void tcxAverageCadenceAndPowerAreTheMeansOfTheirSamples() throws Exception {
		ActivityModel am = new ActivityModel();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(new File("stubs/data/evening_ride.tcx"), new TCXHandler(am));
		List<stubs.server.Tcx.Point> points = activity("evening_ride.tcx").tcx.points();
		assertEquals(points.stream().filter(p -> p.cad > 0).mapToDouble(p -> p.cad).average().getAsDouble(), am.avgCadence, 1e-9);
		assertEquals(points.stream().filter(p -> p.watts > 0).mapToDouble(p -> p.watts).average().getAsDouble(), am.avgPower, 1e-9);
	}
}
