/*
 * Covers the TrainingPeaks account: sign-in through the login form against a stub server, wrong
 * and repeated sign-ins, a full sync of the configured workouts, and the detail screen's laps and
 * track. Expected values are read from the store's trainingPeaks object and from the TCX file
 * under stubs/data, so the tests follow whatever that data holds. The last test also swaps in a
 * host that always fails, to check that a failed reload keeps the stored workout.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.services.TrainingPeaksActivitiesListService;
import stubs.server.ReplacementServer;
import stubs.server.Tcx;
import stubs.server.TrainingPeaks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TrainingPeaksTest extends AppTest {

	private JsonObject tp() {
		// Holds the stub's username, password, personId and workout list that the tests compare
		// against.
		return server.store.object("trainingPeaks");
	}

	/** From the launcher's "add a TrainingPeaks account" row to a sign-in with the given password. */
	private LoginTrainingPeaksActivity signIn(String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.accounts_lv);
		// The add-account row sits three rows after the stored accounts, so its position moves
		// with the account count.
		list.performItemClick(null, db.getAccounts().size() + 3, 0);
		LoginTrainingPeaksActivity login = Robolectric.buildActivity(LoginTrainingPeaksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.username_et)).setText(tp().get("username").getAsString());
		((EditText) login.findViewById(R.id.password_et)).setText(password);
		// The click only starts the login; callers wait for the activity to finish or for the
		// error text.
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void signInWithTheRightPasswordStoresTheAccountStartsTheSyncAndOpensTheList() throws Exception {
		// Requests are recorded from the server's threads while the test reads the list, hence a
		// copy-on-write list.
		List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<>();
		TrainingPeaks pages = new TrainingPeaks(server.store, new File("stubs/data"));
		server.host("www.trainingpeaks.com", ex -> { urls.add(ex.getRequestURI().toString()); pages.handle(ex); });
		LoginTrainingPeaksActivity login = signIn(tp().get("password").getAsString());
		waitFor(() -> login.isFinishing());
		// Sign-in makes exactly two requests, and none of their URLs contains the password.
		assertEquals(2, urls.size());
		for (String url : urls) assertFalse(url, url.contains(tp().get("password").getAsString()));
		ArrayList<AccountModel> accounts = db.getAccounts();
		assertEquals(1, accounts.size());
		assertEquals(AccountModel.TYPE_TRAININGPEAKS, accounts.get(0).type);
		// The account's personId is stored in the extra field.
		assertEquals(tp().get("personId").getAsString(), accounts.get(0).extra);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TrainingPeaksActivitiesListService.class.getName(), service.getComponent().getClassName());
		// The started sync is for the newly stored account.
		assertEquals(accounts.get(0).id, service.getLongExtra("accountId", 0));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accounts.get(0).id, next.getLongExtra("accountId", 0));
		assertEquals(AccountModel.TYPE_TRAININGPEAKS, next.getIntExtra("type", -1));
	}

	@Test
	public void signInWithAWrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
		LoginTrainingPeaksActivity login = signIn("wrong");
		TextView error = (TextView) login.findViewById(R.id.error_tv);
		waitFor(() -> error.getText().length() > 0);
		assertEquals(login.getString(R.string.error_couldntLogin), error.getText().toString());
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		assertEquals(0, db.getAccounts().size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void signingInAgainWithANewPasswordKeepsIt() throws Exception {
		AccountModel old = new AccountModel();
		old.name = tp().get("username").getAsString();
		// An account stored with an older password must be updated in place by the new sign-in,
		// which also fills in personId.
		old.password = "Peaks-old";
		old.type = AccountModel.TYPE_TRAININGPEAKS;
		db.addAccount(old);
		LoginTrainingPeaksActivity login = signIn(tp().get("password").getAsString());
		waitFor(() -> login.isFinishing());
		assertEquals(tp().get("password").getAsString(), db.getAccounts().get(0).password);
		assertEquals(tp().get("personId").getAsString(), db.getAccounts().get(0).extra);
	}

	@Test
	public void syncBringsEveryWorkoutOfEachYear() throws Exception {
		LoginTrainingPeaksActivity login = signIn(tp().get("password").getAsString());
		waitFor(() -> login.isFinishing());
		// Runs the services the sign-in started, so the sync has finished before the counts are
		// taken.
		runStartedServices();
		Map<String, Integer> expected = new TreeMap<>(), synced = new TreeMap<>();
		for (JsonElement e : tp().getAsJsonArray("workouts")) {
			JsonObject w = e.getAsJsonObject();
			// A workout entry repeats count times, every everyDays days from its start, each
			// counted under its own year and title. Without count it occurs once, and without
			// everyDays the offset stays 0. For example, count 3 and everyDays 7 give offsets 0, 7
			// and 14 days.
			int count = w.has("count") ? w.get("count").getAsInt() : 1;
			for (int i = 0; i < count; i++) {
				expected.merge(LocalDate.parse(w.get("from").getAsString()).plusDays(i * (w.has("everyDays") ? w.get("everyDays").getAsInt() : 0)).getYear() + " " + w.get("title").getAsString(), 1, Integer::sum);
			}
		}
		long accountId = db.getAccounts().get(0).id;
		for (long id : db.getActivityIDs("activities", accountId)) {
			ActivityModel am = db.getActivity(id, prefs());
			// Synced activities use the same year-and-name key, and map equality compares the
			// counts regardless of order.
			synced.merge(am.getBeginTime().getYear() + " " + am.name, 1, Integer::sum);
		}
		assertEquals(expected, synced);
	}

	@Test
	public void detailLoadsTheWorkoutsLapsAndTrackWithTheInputsTimes() throws Exception {
		AccountModel account = new AccountModel();
		account.name = tp().get("username").getAsString();
		account.password = tp().get("password").getAsString();
		account.type = AccountModel.TYPE_TRAININGPEAKS;
		account.extra = tp().get("personId").getAsString();
		long accountId = db.addAccount(account);
		runService(new Intent(RuntimeEnvironment.getApplication(), TrainingPeaksActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ActivityModel run = null;
		for (long id : db.getActivityIDs("activities", accountId)) {
			ActivityModel am = db.getActivity(id, prefs());
			if (am.name.equals("Tempo run")) run = am;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("prefs", prefs()).putExtra("_id", run.id).putExtra("type", AccountModel.TYPE_TRAININGPEAKS);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor(() -> detail.getActivity() != null && detail.getActivity().track2 != null);

		// The expected laps and track are read from the same TCX file in stubs/data.
		Tcx tcx = Tcx.parse(new FileInputStream(new File("stubs/data/morning_run.tcx")));
		List<Tcx.Point> points = tcx.points();
		// The first point's time is the workout's start, and lap starts are compared as offsets
		// from it.
		long begin = points.get(0).time;
		ActivityModel saved = db.getActivity(run.id, prefs());
		// Loads the stored laps into the freshly read model before they are compared.
		db.fillLaps(saved);
		assertTrue(saved.hasTrackLoaded);
		assertEquals(tcx.stats().distance, saved.distance, 0.01);
		assertEquals(tcx.stats().duration, saved.duration, 0.01);
		assertEquals(tcx.laps.size(), saved.laps.size());
		for (int i = 0; i < tcx.laps.size(); i++) {
			assertEquals(tcx.laps.get(i).start - begin, saved.laps.get(i).startTime - saved.beginTimeLong);
			assertEquals(tcx.laps.get(i).distance, saved.laps.get(i).distance, 1);
		}
		// Track types 23 and 24 hold, for each point, the seconds since the start and the
		// distance.
		double[] times = detail.getActivity().track2.getByType(23), dists = detail.getActivity().track2.getByType(24);
		assertEquals(points.size(), times.length);
		for (int i = 0; i < points.size(); i++) {
			// Source times are in milliseconds, so a point 5500 ms after the start must read 5.5
			// seconds.
			assertEquals((points.get(i).time - begin) / 1000.0, times[i], 1e-6);
			assertEquals(points.get(i).dist, dists[i], 1e-6);
		}

		// Every request now gets a 503 reply.
		server.host("www.trainingpeaks.com", ex -> ReplacementServer.send(ex, 503, "text/plain", "Service Unavailable"));
		// Type 2 with an _id reloads that single workout.
		runService(new Intent(RuntimeEnvironment.getApplication(), TrainingPeaksActivitiesListService.class).putExtra("type", 2).putExtra("accountId", accountId).putExtra("_id", run.id));
		assertEquals("Tempo run", db.getActivity(run.id, prefs()).name); // a failed reload keeps the workout
	}
}
