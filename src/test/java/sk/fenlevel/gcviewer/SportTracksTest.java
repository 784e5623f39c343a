package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksHealthListService;
import stubs.server.SportTracks;
import stubs.server.Store;
import stubs.server.Tcx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SportTracksTest extends AppTest {

	private SportTracks sportTracks() {
		return (SportTracks) server.handler("api.sporttracks.mobi");
	}

	private long addSportTracksAccount() {
		AccountModel am = new AccountModel();
		am.name = "SportTracks";
		am.password = sportTracks().token(sportTracks().authorize());
		am.type = AccountModel.TYPE_SPORTTRACKS;
		return db.addAccount(am);
	}

	private void sync(long accountId) throws Exception {
		runService(new Intent(RuntimeEnvironment.getApplication(), SporttracksActivitiesListService.class).putExtra("accountId", accountId));
	}

	/** Opens the detail as the activities list does and waits until the track pages are there. */
	private DetailActivity openDetail(long id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("prefs", prefs()).putExtra("_id", id).putExtra("type", AccountModel.TYPE_SPORTTRACKS);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		return detail;
	}

	@Test
	public void signInFromTheLauncherStoresTheAccountStartsTheSyncAndOpensTheActivities() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.accounts_lv);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (main.getString(R.string.main_kindSporttracks).equals(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString())) position = i;
		}
		list.performItemClick(null, position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginSporttracksActivity.class.getName(), started.getComponent().getClassName());

		LoginSporttracksActivity login = Robolectric.buildActivity(LoginSporttracksActivity.class, started).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.sporttracks.mobi/oauth2/authorize"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sk.fenlevel.gcviewer?state=1&code=" + sportTracks().authorize());
		waitFor(() -> login.isFinishing());

		ArrayList<AccountModel> accounts = db.getAccounts();
		assertEquals(1, accounts.size());
		assertEquals(AccountModel.TYPE_SPORTTRACKS, accounts.get(0).type);
		ArrayList<String> services = new ArrayList<>();
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			services.add(started.getComponent().getClassName());
			assertEquals(accounts.get(0).id, started.getLongExtra("accountId", 0));
		}
		assertEquals(java.util.Arrays.asList(SporttracksHealthListService.class.getName(), SporttracksActivitiesListService.class.getName()), services);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accounts.get(0).id, next.getLongExtra("accountId", 0));
		assertEquals(AccountModel.TYPE_SPORTTRACKS, next.getIntExtra("type", -1));
	}

	@Test
	public void aCodeThatWasNotIssuedStoresNoAccount() throws Exception {
		LoginSporttracksActivity login = Robolectric.buildActivity(LoginSporttracksActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginSporttracksActivity.class).putExtra("prefs", prefs())).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://sk.fenlevel.gcviewer?state=1&code=forged");
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, db.getAccounts().size());
		assertFalse(login.isFinishing());
	}

	@Test
	public void syncFillsActivitiesAndHealthFromTheServerAndNeedsTheToken() throws Exception {
		AccountModel forged = new AccountModel();
		forged.password = "not-issued";
		forged.type = AccountModel.TYPE_SPORTTRACKS;
		long other = db.addAccount(forged);
		sync(other);
		assertEquals(0, db.getActivityIDs("activities", other).size());

		long accountId = addSportTracksAccount();
		sync(accountId);
		runService(new Intent(RuntimeEnvironment.getApplication(), SporttracksHealthListService.class).putExtra("accountId", accountId));
		ArrayList<Long> ids = db.getActivityIDs("activities", accountId);
		assertEquals(server.store.activities().size(), ids.size());
		for (Store.Activity a : server.store.activities()) {
			ActivityModel am = db.getActivity(a.id, prefs());
			Tcx.Stats s = a.tcx.stats();
			assertEquals(a.name, am.name);
			assertEquals(s.distance, am.distance, 0.01);
			assertEquals(s.moving, am.movingDuration, 0.01);
			assertEquals(s.distance / s.moving * 3.6, am.avgSpeed, 0.01);
			assertEquals(s.calories, am.calories, 0.01);
		}
		ArrayList<HealthModel> health = db.getHealth(accountId);
		assertEquals(server.store.array("health").size(), health.size());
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
		DetailActivity detail = openDetail(run.id);
		ActivityModel am = detail.getActivity();
		assertTrue(am.hasTrackLoaded);
		assertTrue(am.hasTrack);
		assertEquals(run.tcx.laps.size(), am.laps.size());
		for (int i = 0; i < am.laps.size(); i++) {
			assertEquals(run.tcx.laps.get(i).distance, am.laps.get(i).distance, 0.01);
			assertEquals(run.tcx.laps.get(i).start, am.laps.get(i).startTime);
			assertTrue(am.laps.get(i).active);
		}
		assertEquals(run.tcx.points().size(), am.track2.getByType(25).length);
		assertEquals(run.tcx.stats().duration, am.duration, 0.01);
	}

	@Test
	public void anActivityWithoutALocationStreamStillGetsItsGraphs() throws Exception {
		String tcx = new String(Files.readAllBytes(new File("stubs/data/morning_run.tcx").toPath()), "UTF-8").replaceAll("<Position>.*?</Position>", "");
		Store.Activity indoor = server.store.addTcx(new ByteArrayInputStream(tcx.getBytes("UTF-8")), "treadmill_run.tcx");
		long accountId = addSportTracksAccount();
		sync(accountId);
		ActivityModel am = openDetail(indoor.id).getActivity();
		assertFalse(am.hasTrack);
		assertEquals(indoor.tcx.points().size(), am.track2.getByType(1).length);
	}
}
