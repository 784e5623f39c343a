/*
 * Checks the Garmin sign-in and the first sync against the stub server. The sign-in tests go
 * through signInToGarmin and then read the DB, the queue of started services and the next started
 * activity. The sync tests run each service with runService and compare the DB with the stub store
 * or with the TCX files. One test puts a handler in front of the stub that fails the first
 * activity-search request once.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.GarminColorRangeService;
import sk.fenlevel.gcviewer.services.GarminFriendsListService;
import sk.fenlevel.gcviewer.services.GarminHealthListService;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;
import sk.fenlevel.gcviewer.services.GarminZonesListService;

import stubs.server.Garmin;
import stubs.server.ReplacementServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GarminSyncTest extends AppTest {

	@Test
	public void signInWithTheRightPasswordStoresTheAccountAndStartsTheSync() throws Exception {
		LoginActivity login = signInToGarmin(server.store.password);
		waitFor(() -> login.isFinishing());
		ArrayList<AccountModel> accounts = db.getAccounts();
		assertEquals(1, accounts.size());
		assertEquals(server.store.username, accounts.get(0).name);
		ArrayList<String> services = new ArrayList<>();
		Intent started;
		// Drains the started-service queue: each call removes one intent, and null ends the loop.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			services.add(started.getComponent().getClassName());
		}
		// Sign-in must start exactly six services, the activities list among them.
		assertEquals(6, services.size());
		assertTrue(services.contains(GarminActivitiesListService.class.getName()));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accounts.get(0).id, next.getLongExtra("accountId", 0));
	}

	@Test
	public void signInWithAWrongPasswordShowsTheErrorAndEnablesTheForm() throws Exception {
		LoginActivity login = signInToGarmin("wrong");
		TextView error = (TextView) login.findViewById(R.id.error_tv);
		waitFor(() -> error.getText().length() > 0);
		assertEquals(login.getString(R.string.error_couldntLogin), error.getText().toString());
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		assertTrue(login.findViewById(R.id.password_et).isEnabled());
		// A failed sign-in stores no account and keeps the screen open.
		assertEquals(0, db.getAccounts().size());
		assertFalse(login.isFinishing());
	}

	@Test
	public void signingInAgainWithANewPasswordKeepsIt() throws Exception {
		AccountModel old = new AccountModel();
		old.name = server.store.username;
		old.password = "old";
		old.type = AccountModel.TYPE_GARMIN;
		// An account with the same name and an old password exists before sign-in.
		db.addAccount(old);
		LoginActivity login = signInToGarmin(server.store.password);
		waitFor(() -> login.isFinishing());
		// Only the first account is read, so sign-in must update that account with the new
		// password.
		assertEquals(server.store.password, db.getAccounts().get(0).password);
	}

	@Test
	public void activitiesSyncFillsTheDbWithTheServersActivities() throws Exception {
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ArrayList<Long> ids = db.getActivityIDs("activities", accountId);
		// One stored activity is expected per .tcx file directly in stubs/data.
		assertEquals(new File("stubs/data").list((dir, name) -> name.endsWith(".tcx")).length, ids.size());
		for (String file : new String[] {"morning_run.tcx", "evening_ride.tcx"}) {
			String tcx = new String(Files.readAllBytes(new File("stubs/data", file).toPath()), "UTF-8");
			double distance = 0, first = -1, last = 0;
			// The last DistanceMeters found after a Trackpoint is taken as the total distance.
			Matcher d = Pattern.compile("<Trackpoint>.*?<DistanceMeters>([0-9.]+)</DistanceMeters>").matcher(tcx);
			while (d.find()) distance = Double.parseDouble(d.group(1));
			// Duration is the last time of day minus the first, in seconds; only hours, minutes
			// and seconds are read. 07:00:00 to 07:30:15 gives 25200 to 27015, which is 1815 s.
			Matcher t = Pattern.compile("<Time>[^<]*T(\\d\\d):(\\d\\d):(\\d\\d)").matcher(tcx);
			while (t.find()) {
				last = Integer.parseInt(t.group(1)) * 3600 + Integer.parseInt(t.group(2)) * 60 + Integer.parseInt(t.group(3));
				if (first < 0) first = last;
			}
			boolean found = false;
			for (long id : ids) {
				ActivityModel am = db.getActivity(id, prefs());
				// Any stored activity within 1 m and 1 s of both values counts as a match.
				if (Math.abs(am.distance - distance) < 1 && Math.abs(am.duration - (last - first)) < 1) found = true;
			}
			assertTrue(file + " synced with its distance and duration", found);
		}
	}

	@Test
	public void aFailedFirstPageIsAskedForAgain() throws Exception {
		Garmin garmin = new Garmin(server.store);
		AtomicBoolean failed = new AtomicBoolean();
		server.host("sso.garmin.com", garmin);
		server.host("connect.garmin.com", ex -> {
			// getAndSet returns false only on the first call, so only the first activity-search
			// request gets a 503 and later ones reach the Garmin stub.
			if (ex.getRequestURI().getPath().contains("activity-search-service") && !failed.getAndSet(true)) ReplacementServer.send(ex, 503, "text/plain", "Service Unavailable");
			else garmin.handle(ex);
		});
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		// The sync must ask for the failed page again and end with every served activity.
		assertEquals(server.store.activities().size(), db.getActivityIDs("activities", accountId).size());
	}

	@Test
	public void theOtherFirstSyncServicesFillRangesZonesFriendsHealthAndTrainings() throws Exception {
		long accountId = addGarminAccount();
		// Each of the five services runs inside runService for the same account before the next
		// one starts.
		for (Class<?> c : new Class<?>[] {GarminColorRangeService.class, GarminZonesListService.class, GarminFriendsListService.class, GarminHealthListService.class, GarminTrainingListService.class}) {
			runService(new Intent(RuntimeEnvironment.getApplication(), c).putExtra("accountId", accountId));
		}
		assertTrue(db.getNumRanges(accountId) > 0);
		assertTrue(db.getNumZones(accountId) > 0);
		int accepted = 0;
		// Status 2 connections are counted as in the friends tests; the DB must hold that many
		// friends.
		for (com.google.gson.JsonElement c : server.store.array("connections")) if (c.getAsJsonObject().get("status").getAsInt() == 2) accepted++;
		assertEquals(accepted, db.getFriends(accountId).size());
		assertEquals(server.store.array("health").size(), db.getNumHealths(accountId));
		assertEquals(server.store.array("trainingPlans").size(), db.getTrainings(accountId).size());
	}
}
