/*
 * Covers the Strava account flow against a stub server: sign-in through the web view redirect,
 * refused codes, syncing activities, and the detail screen's laps, graphs, segment page and
 * altitudes. signIn walks from the launcher to the login screen and hands the web view client the
 * redirect carrying a code. addStravaAccount instead stores an account whose token comes straight
 * from the stub, and sync stores it and runs the list service once. Expected values come from the
 * stub store's activities and their TCX data, so the assertions compare what the app parsed with
 * that source.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.SegmentMapFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.SegmentModel;
import sk.fenlevel.gcviewer.services.StravaActivitiesListService;
import stubs.server.ReplacementServer;
import stubs.server.Store;
import stubs.server.Tcx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StravaTest extends AppTest {

	/** Launcher → "Add account / Strava" → the sign-in screen; the authorisation page's part: it redirects with the code. */
	private LoginStravaActivity signIn(String code) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.accounts_lv);
		// Clicks the launcher row whose "kind" matches the Strava label, which starts the login
		// activity.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (main.getString(R.string.main_kindStrava).equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("kind"))) list.performItemClick(null, i, i);
		}
		LoginStravaActivity login = Robolectric.buildActivity(LoginStravaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The login screen's web view is the first child of the content view.
		WebView wv = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// Calls the client's URL hook directly with a redirect that has an empty state and the
		// given code, as the authorisation page would.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://sk.fenlevel.gcviewer?state=&code=" + code);
		return login;
	}

	private long addStravaAccount() {
		AccountModel am = new AccountModel();
		am.name = server.store.fullName;
		// Exchanges a freshly issued code with the stub, so the stored password is an access token
		// the stub accepts.
		am.password = server.strava.token(server.strava.authorize()).get("access_token").getAsString();
		am.type = AccountModel.TYPE_STRAVA;
		return db.addAccount(am);
	}

	private long sync() throws Exception {
		long accountId = addStravaAccount();
		// Type 0 is the list sync, and the service runs to completion before the account id is
		// returned.
		runService(new Intent(RuntimeEnvironment.getApplication(), StravaActivitiesListService.class).putExtra("accountId", accountId).putExtra("type", 0));
		return accountId;
	}

	@Test
	public void signInWithAnIssuedCodeStoresTheAccountOnceAndOpensItsActivities() throws Exception {
		LoginStravaActivity login = signIn(server.strava.authorize());
		waitFor(login::isFinishing);
		ArrayList<AccountModel> accounts = db.getAccounts();
		assertEquals(1, accounts.size());
		assertEquals(AccountModel.TYPE_STRAVA, accounts.get(0).type);
		assertEquals(server.store.fullName, accounts.get(0).name);
		// The sign-in starts the list sync for the new account; this call also takes that intent
		// off the queue.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StravaActivitiesListService.class.getName(), service.getComponent().getClassName());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accounts.get(0).id, next.getLongExtra("accountId", 0));
		assertEquals(AccountModel.TYPE_STRAVA, next.getIntExtra("type", -1));
		ActivitiesActivity activities = Robolectric.buildActivity(ActivitiesActivity.class, next).setup().get();
		// Idles the main looper so the fragment transaction commits before the first fragment is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activities.getSupportFragmentManager().getFragments().get(0) instanceof AllActivitiesFragment);

		// A second sign-in with a new code must update the stored token and add no second account.
		String first = accounts.get(0).password;
		LoginStravaActivity again = signIn(server.strava.authorize());
		waitFor(again::isFinishing);
		assertEquals(1, db.getAccounts().size());
		assertNotEquals(first, db.getAccounts().get(0).password); // the new token is kept
		// The earlier service intent was already taken, so null here means the repeat sign-in
		// started no sync.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aRefusedCodeOrAReplyWithoutTheTokenShowsTheErrorAndStoresNothing() throws Exception {
		LoginStravaActivity login = signIn("not-issued");
		// A code the stub never issued makes the login log under the tag "fail"; the test waits
		// for that entry.
		waitFor(() -> !ShadowLog.getLogsForTag("fail").isEmpty());
		assertTrue(login.isFinishing());
		assertEquals(login.getString(R.string.error_couldntLogin), ShadowToast.getTextOfLatestToast());
		// Counts the login events so far, so the next attempt can be shown to add none.
		int logins = Answers.getInstance().getLoginEvents().size();
		// The backend answers with an empty JSON object, so the reply carries no token.
		server.host("www.backend.example", ex -> ReplacementServer.json(ex, new JsonObject()));
		LoginStravaActivity empty = signIn(server.strava.authorize());
		waitFor(empty::isFinishing);
		assertEquals(logins, Answers.getInstance().getLoginEvents().size());
		assertEquals(0, db.getAccounts().size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The refused code neither opens the activity list nor starts a service.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void syncCopiesTheAthletesActivities() throws Exception {
		long accountId = sync();
		// The database holds one activity id per activity in the stub store.
		assertEquals(server.store.activities().size(), db.getActivityIDs("activities", accountId).size());
		for (Store.Activity a : server.store.activities()) {
			ActivityModel am = db.getActivity(a.id, prefs());
			Tcx.Stats s = a.tcx.stats();
			assertEquals(a.name, am.name);
			assertEquals(a.type, am.activityType);
			assertEquals(s.distance, am.distance, 0.01);
			assertEquals(s.duration, am.duration, 1);
			// Begin times are compared to within a second.
			assertEquals(s.begin, am.beginTime.getMillis(), 1000);
		}
	}

	@Test
	public void detailShowsLapsGraphsAndTheSegmentTheRunPasses() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // a device not set to UTC
		try {
			sync();
			Store.Activity run = null;
			for (Store.Activity a : server.store.activities()) if (a.type.equals("running")) run = a;
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
					.putExtra("prefs", prefs()).putExtra("_id", run.id).putExtra("type", AccountModel.TYPE_STRAVA);
			DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
			ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
			// Waits for the pager to have all four pages; page 3 is the segments page.
			waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
			assertEquals(detail.getString(R.string.pager_segments), pager.getAdapter().getPageTitle(3));
			ActivityModel am = detail.getActivity();
			assertTrue(am.hasTrackLoaded && am.hasTrack);
			assertEquals(run.tcx.laps.size(), am.laps.size());
			// Dividing and then multiplying by 1000 drops the milliseconds, so 1234567 becomes
			// 1234000, matching the stored begin time.
			assertEquals(run.tcx.stats().begin / 1000 * 1000, am.beginTime.getMillis());
			for (int i = 0; i < am.laps.size(); i++) assertEquals(run.tcx.stats(i).begin / 1000 * 1000, am.laps.get(i).startTime);
			java.util.List<Tcx.Point> points = run.tcx.points();
			// Track type 1 holds the heart rate of each point; index 5 is checked against the
			// source point.
			assertEquals(points.get(5).hr, am.track2.getByType(1)[5], 0);
			assertTrue(((ListView) page(pager, 1).getView().findViewById(R.id.laps_lv)).getAdapter().getCount() > 0);
			assertTrue(((ViewGroup) page(pager, 2).getView().findViewById(R.id.holder_ll)).getChildCount() > 0);

			assertEquals(1, am.segments.size());
			SegmentModel sm = am.segments.get(0);
			assertEquals("Embankment sprint", sm.name);
			assertEquals(points.get(sm.startIndex).time / 1000 * 1000, sm.startTime);
			// The segment's start latitude and end longitude, summed as errors, lie within 0.0005
			// degrees of the track points at its indices.
			assertTrue(Math.abs(points.get(sm.startIndex).lat - sm.startLat) + Math.abs(points.get(sm.endIndex).lon - sm.endLon) < 0.0005);
			Fragment segments = page(pager, 3);
			assertEquals(sm.name, ((TextView) segments.getView().findViewById(R.id.name_tv)).getText().toString());
			SegmentMapFragment map = null;
			for (Fragment f : segments.getChildFragmentManager().getFragments()) if (f instanceof SegmentMapFragment) map = (SegmentMapFragment) f;
			// The second polyline draws the segment's points, indices inclusive, so start 10 and
			// end 19 give 10 points. Two markers mark its ends.
			assertEquals(sm.endIndex - sm.startIndex + 1, map.getMap().getPolylines().get(1).getPoints().size());
			assertEquals(2, map.getMap().getMarkers().size());
		} finally {
			// Restores the default zone so later tests see the original one.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aRunBelowSeaLevelKeepsItsAltitudes() throws Exception {
		// The two strings put a minus sign after each AltitudeMeters tag, so the served run's
		// altitudes are negative.
		Store.Activity low = serveTheMorningRunWith("<AltitudeMeters>", "<AltitudeMeters>-", "dead_sea_run.tcx");
		sync();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("prefs", prefs()).putExtra("_id", low.id).putExtra("type", AccountModel.TYPE_STRAVA)).setup().get();
		waitFor(() -> detail.getActivity() != null && detail.getActivity().hasTrackLoaded);
		// Track type 0 holds the altitude of each point.
		double[] altitudes = detail.getActivity().track2.getByType(0);
		java.util.List<Tcx.Point> points = low.tcx.points();
		for (int i = 0; i < points.size(); i++) assertEquals(points.get(i).alt, altitudes[i], 0.001);
		// Minimum and maximum elevation must keep the negative values themselves, not a value
		// clamped at zero.
		assertEquals(points.stream().mapToDouble(p -> p.alt).min().getAsDouble(), detail.getActivity().minElevation, 0.001);
		assertEquals(points.stream().mapToDouble(p -> p.alt).max().getAsDouble(), detail.getActivity().maxElevation, 0.001);
	}

	private static Fragment page(ViewPager pager, int position) {
		// Fetches a page's fragment through the pager's FragmentPagerAdapter.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}
}
