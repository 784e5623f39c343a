/*
 * Robolectric tests of the SportTracks account type against the stub server's sportTracks endpoint
 * and shared store. Accounts are either stored directly with a token the stub issues, or created
 * through LoginSporttracksActivity by handing its WebView client a redirect that carries a code.
 * sync runs the activities list service, and openDetail builds DetailActivity the way the list
 * does and waits for three pager pages. The tests then compare the loaded ActivityModel, its laps
 * and its track with the TCX data the store serves. The last test builds a Garmin activity with
 * laps and a saved track, uploads it from the detail menu, syncs the upload back and checks that
 * its totals and laps match.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sk.fenlevel.gcviewer.components.GarminSaveTask2;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.fragments.ActivityDetailFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksHealthListService;
import stubs.server.ReplacementServer;
import stubs.server.SportTracks;
import stubs.server.Store;
import stubs.server.Tcx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SportTracksTest extends AppTest {

	private SportTracks sportTracks() {
		return server.sportTracks;
	}

	private long addSportTracksAccount() {
		AccountModel am = new AccountModel();
		am.name = "SportTracks";
		// The stub issues a code and exchanges it for a token, which is kept in the account's
		// password field.
		am.password = sportTracks().token(sportTracks().authorize());
		am.type = AccountModel.TYPE_SPORTTRACKS;
		return db.addAccount(am);
	}

	private void sync(long accountId) throws Exception {
		// Only the account id is passed; no type extra is put, unlike the Garmin service calls.
		runService(new Intent(RuntimeEnvironment.getApplication(), SporttracksActivitiesListService.class).putExtra("accountId", accountId));
	}

	/** Opens the detail as the activities list does and waits until the track pages are there. */
	private DetailActivity openDetail(long id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("prefs", prefs()).putExtra("_id", id).putExtra("type", AccountModel.TYPE_SPORTTRACKS);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Three pages mark a finished load; until then the adapter may be null.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		return detail;
	}

	@Test
	public void signInFromTheLauncherStoresTheAccountStartsTheSyncAndOpensTheActivities() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.accounts_lv);
		int position = -1;
		// The SportTracks add row is found by its second line of text; if none matches, position
		// stays -1.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (main.getString(R.string.main_kindSporttracks).equals(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString())) position = i;
		}
		list.performItemClick(null, position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginSporttracksActivity.class.getName(), started.getComponent().getClassName());

		LoginSporttracksActivity login = Robolectric.buildActivity(LoginSporttracksActivity.class, started).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in page must load the OAuth 2 authorize URL in the WebView.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.sporttracks.mobi/oauth2/authorize"));
		// No page is served; instead the redirect to the app's callback, with state and code, goes
		// straight to the client.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sk.fenlevel.gcviewer?state=1&code=" + sportTracks().authorize());
		// The activity finishes once it has handled the code.
		waitFor(() -> login.isFinishing());

		ArrayList<AccountModel> accounts = db.getAccounts();
		assertEquals(1, accounts.size());
		assertEquals(AccountModel.TYPE_SPORTTRACKS, accounts.get(0).type);
		ArrayList<String> services = new ArrayList<>();
		// Drains every queued service, checking that each carries the new account's id.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			services.add(started.getComponent().getClassName());
			assertEquals(accounts.get(0).id, started.getLongExtra("accountId", 0));
		}
		// The health list service must come first, then the activities list service.
		assertEquals(java.util.Arrays.asList(SporttracksHealthListService.class.getName(), SporttracksActivitiesListService.class.getName()), services);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accounts.get(0).id, next.getLongExtra("accountId", 0));
		assertEquals(AccountModel.TYPE_SPORTTRACKS, next.getIntExtra("type", -1));
	}

	/** The sign-in screen, whose authorisation page redirects with the code. */
	private LoginSporttracksActivity signIn(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginSporttracksActivity.class).putExtra("prefs", prefs());
		LoginSporttracksActivity login = Robolectric.buildActivity(LoginSporttracksActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sk.fenlevel.gcviewer?state=1&code=" + code);
		return login;
	}

	@Test
	public void aRefusedCodeOrAReplyWithoutTheTokenShowsTheErrorAndStoresNothing() throws Exception {
		// A code the stub never issued must be refused with the login error.
		LoginSporttracksActivity login = signIn("not-issued");
		waitFor(login::isFinishing);
		assertEquals(login.getString(R.string.error_couldntLogin), ShadowToast.getTextOfLatestToast());
		// Every request to that host now gets an empty JSON object, a reply with no token.
		server.host("www.backend.example", ex -> ReplacementServer.json(ex, new com.google.gson.JsonObject()));
		LoginSporttracksActivity empty = signIn(sportTracks().authorize());
		waitFor(empty::isFinishing);
		// Neither sign-in may store an account or start a service.
		assertEquals(0, db.getAccounts().size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void syncFillsActivitiesAndHealthFromTheServer() throws Exception {
		long accountId = addSportTracksAccount();
		sync(accountId);
		runService(new Intent(RuntimeEnvironment.getApplication(), SporttracksHealthListService.class).putExtra("accountId", accountId));
		ArrayList<Long> ids = db.getActivityIDs("activities", accountId);
		// Each served activity must be stored once for this account.
		assertEquals(server.store.activities().size(), ids.size());
		for (Store.Activity a : server.store.activities()) {
			ActivityModel am = db.getActivity(a.id, prefs());
			Tcx.Stats s = a.tcx.stats();
			assertEquals(a.name, am.name);
			assertEquals(s.distance, am.distance, 0.01);
			assertEquals(s.moving, am.movingDuration, 0.01);
			// Average speed in km/h is metres over moving seconds times 3.6; for example, 10000 m
			// in 3000 s is 3.333 m/s, or 12 km/h.
			assertEquals(s.distance / s.moving * 3.6, am.avgSpeed, 0.01);
			assertEquals(s.calories, am.calories, 0.01);
		}
		ArrayList<HealthModel> health = db.getHealth(accountId);
		assertEquals(server.store.array("health").size(), db.getNumHealths(accountId));
		// Each stored record must match some server record by weight and body fat, with found
		// OR-ed over all of them.
		for (HealthModel h : health) {
			boolean found = false;
			for (com.google.gson.JsonElement e : server.store.array("health")) {
				com.google.gson.JsonObject o = e.getAsJsonObject();
				found |= o.get("weight").getAsDouble() == h.weight && Math.abs(o.get("bodyFat").getAsDouble() - h.bodyFat) < 1e-9;
			}
			assertTrue(found);
		}
	}

	@Test
	public void detailShowsInfoLapsAndGraphsWithTheTrack() throws Exception {
		long accountId = addSportTracksAccount();
		sync(accountId);
		Store.Activity run = server.store.activities().get(0);
		// The default locale is changed only while the detail loads, then restored, so the tests
		// that follow see the old one.
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("th", "TH")); // lap times read the same on a phone set to Thai
		DetailActivity detail = openDetail(run.id);
		java.util.Locale.setDefault(locale);
		ActivityModel am = detail.getActivity();
		assertTrue(am.hasTrackLoaded);
		assertTrue(am.hasTrack);
		assertEquals(run.tcx.laps.size(), am.laps.size());
		for (int i = 0; i < am.laps.size(); i++) {
			assertEquals(run.tcx.laps.get(i).distance, am.laps.get(i).distance, 0.01);
			// Lap start times must match exactly, and every lap must be active.
			assertEquals(run.tcx.laps.get(i).start, am.laps.get(i).startTime);
			assertTrue(am.laps.get(i).active);
		}
		// Type 25 must hold one value per TCX point.
		assertEquals(run.tcx.points().size(), am.track2.getByType(25).length);
		assertEquals(run.tcx.stats().duration, am.duration, 0.01);
	}

	@Test
	public void anActivityWithoutALocationStreamStillGetsItsGraphs() throws Exception {
		// Served with every Position element replaced by nothing, the run carries no coordinates.
		Store.Activity indoor = serveTheMorningRunWith("<Position>.*?</Position>", "", "treadmill_run.tcx");
		long accountId = addSportTracksAccount();
		sync(accountId);
		ActivityModel am = openDetail(indoor.id).getActivity();
		// There is no track, yet type 1 still holds a value for each point.
		assertFalse(am.hasTrack);
		assertEquals(indoor.tcx.points().size(), am.track2.getByType(1).length);
	}

	@Test
	public void aRunBelowSeaLevelKeepsItsHighestAltitude() throws Exception {
		// A minus in front of every altitude puts the whole run below sea level, so the highest
		// point is the least negative one; for example, -12 is above -30.
		Store.Activity low = serveTheMorningRunWith("<AltitudeMeters>", "<AltitudeMeters>-", "dead_sea_run.tcx");
		sync(addSportTracksAccount());
		ActivityModel am = openDetail(low.id).getActivity();
		assertEquals(low.tcx.points().stream().mapToDouble(p -> p.alt).max().getAsDouble(), am.maxElevation, 0.001);
	}

	/** The Garmin activity as the list sync stores it, with the laps and the cached track that its detail would store (its track endpoints are not served yet). */
	private long garminActivityWithTrack(Store.Activity a) throws Exception {
		long accountId = addGarminAccount();
		// The Garmin list sync stores the activity; its laps and track are then added by hand.
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ActivityModel am = db.getActivity(a.id, prefs());
		List<Tcx.Point> points = a.tcx.points();
		TrackModel track = new TrackModel();
		// Seven type codes, each registered with column i and 1; the array v below gives one value
		// per column in the same order.
		int[] types = {23, 24, 25, 26, 0, 1, 3};
		for (int i = 0; i < types.length; i++) track.addType(types[i], i, 1);
		track.preProcessTypes(points.size());
		for (int i = 0; i < points.size(); i++) {
			Tcx.Point p = points.get(i);
			// The first value is seconds since the first lap's start; for example, a point 90000
			// ms after it gives 90.0.
			double[] v = {(p.time - a.tcx.laps.get(0).start) / 1000.0, p.dist, p.lat, p.lon, p.alt, p.hr, p.cad};
			for (int t = 0; t < v.length; t++) track.addValue(t, i, v[t]);
		}
		for (int i = 0; i < a.tcx.laps.size(); i++) {
			Tcx.Lap l = a.tcx.laps.get(i);
			LapModel lap = new LapModel();
			lap.activityId = am.id;
			lap.startTime = l.start;
			lap.totalTime = l.totalTime;
			lap.distance = l.distance;
			lap.calories = l.calories;
			// Lap speeds in km/h; for example, 5000 m over 1500 s is 3.333 m/s, or 12 km/h.
			lap.avgSpeed = l.distance / l.totalTime * 3.6;
			lap.maxSpeed = a.tcx.stats(i).maxSpeed * 3.6;
			am.laps.add(lap);
		}
		db.addLaps(am);
		am.track2 = track;
		// The track is saved and the save must succeed before the activity is flagged as having
		// it.
		assertTrue(GarminSaveTask2.saveTrack(am, RuntimeEnvironment.getApplication(), null));
		am.hasTrackLoaded = am.hasTrack = true;
		db.setActivityTrack(am);
		return am.id;
	}

	@Test
	public void aGarminActivityUploadedFromItsDetailComesBackTheSame() throws Exception {
		long garminId = garminActivityWithTrack(server.store.activities().get(0));
		long stAccount = addSportTracksAccount();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("prefs", prefs()).putExtra("_id", garminId).putExtra("type", AccountModel.TYPE_GARMIN);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		ActivityDetailFragment fragment = (ActivityDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		RoboMenu menu = new RoboMenu(detail);
		// The menu is rebuilt on each poll until item 13 appears in it.
		waitFor(() -> {
			menu.clear();
			fragment.onCreateOptionsMenu(menu, detail.getMenuInflater());
			return menu.findItem(13) != null;
		});
		// The activity as it is sent, kept for comparison with what comes back.
		ActivityModel sent = detail.getActivity();
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("th", "TH")); // a phone set to Thai, whose calendar counts other years
		fragment.onOptionsItemSelected(menu.findItem(13));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		java.util.Locale.setDefault(locale);
		assertEquals(detail.getString(R.string.upload_successful), ShadowToast.getTextOfLatestToast());
		// The upload queues a service with type 2, which is run by hand to bring the result into
		// the SportTracks account.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(2, started.getIntExtra("type", 0));
		runService(started);

		ArrayList<Long> ids = db.getActivityIDs("activities", stAccount);
		// Exactly one activity must come back into the SportTracks account.
		assertEquals(1, ids.size());
		ActivityModel back = db.getActivity(ids.get(0), prefs());
		assertEquals(sent.name, back.name);
		assertEquals(sent.beginTime.getMillis(), back.beginTime.getMillis());
		assertEquals(sent.distance, back.distance, 0.001);
		assertEquals(sent.movingDuration, back.movingDuration, 0.001);
		assertEquals(sent.avgSpeed, back.avgSpeed, 0.001);
		assertEquals(sent.maxSpeed, back.maxSpeed, 0.001);
		assertEquals(sent.calories, back.calories, 0.01);

		// The returned activity is reopened in its detail so that its laps and track are loaded
		// for comparison.
		back = openDetail(back.id).getActivity();
		assertEquals(sent.laps.size(), back.laps.size());
		for (int i = 0; i < sent.laps.size(); i++) {
			LapModel s = sent.laps.get(i), b = back.laps.get(i);
			assertEquals(s.active, b.active);
			assertEquals(s.startTime, b.startTime);
			assertEquals(s.distance, b.distance, 0.001);
			assertEquals(s.totalTime, b.totalTime, 0.001);
			assertEquals(s.avgSpeed, b.avgSpeed, 0.001);
			assertEquals(s.maxSpeed, b.maxSpeed, 0.001);
			assertEquals(s.calories, b.calories, 0.01);
		}
		assertTrue(back.hasTrack);
	}
}
