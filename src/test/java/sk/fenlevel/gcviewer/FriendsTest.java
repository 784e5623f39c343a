/*
 * Tests the friends screens against the stub server. openFriends starts a Garmin account's
 * activities list and opens the Friends drawer item; page finds a page among the pager's child
 * fragments. feed keeps running started services until the feed shows a given row count. openFirst
 * taps the first row into a DetailActivity, so likes and comments can be checked in the server
 * store and again after reopening. Other tests open a friend's detail screen directly, draw the
 * monthly stats graph, parse a swim from JSON, and hold AsyncTask loads back to cover a rotation
 * and a friend that never loads.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sk.fenlevel.gcviewer.fragments.ActivityDetailFragment;
import sk.fenlevel.gcviewer.fragments.CommentsFragment;
import sk.fenlevel.gcviewer.fragments.FriendActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.FriendsListFragment;
import sk.fenlevel.gcviewer.fragments.GetProDialogFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CommentModel;
import sk.fenlevel.gcviewer.models.FriendActivityModel;
import sk.fenlevel.gcviewer.models.FriendStatsModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.GarminFriendsListService;
import sk.fenlevel.gcviewer.views.FriendsStatsGraph;

import stubs.server.Store;
import stubs.server.Tcx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {

	/** The Friends item of a Garmin account's drawer, as the app starts it. */
	private ActivityController<FriendsActivity> openFriends() throws Exception {
		long accountId = addGarminAccount();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class).putExtra("accountId", accountId).putExtra("type", 0).putExtra("prefs", prefs());
		ActivitiesActivity activities = Robolectric.buildActivity(ActivitiesActivity.class, start).setup().get();
		// Calls the drawer callback directly with a null view, position 0 and an item carrying
		// only the friends identifier.
		activities.onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(ActivitiesActivity.ACTION_FRIENDS));
		Intent intent = shadowOf(activities).getNextStartedActivity();
		assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup();
	}

	private <T extends Fragment> T page(FriendsActivity friends, Class<T> cls) throws Exception {
		Fragment pager = friends.getSupportFragmentManager().findFragmentById(R.id.friends_fr);
		for (Fragment f : pager.getChildFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
		// fail throws, so the null return only satisfies the compiler.
		fail(cls.getSimpleName() + " not shown");
		return null;
	}

	/** The feed's list once it holds that many of the friends' activities. */
	private ListView feed(FriendsActivity friends, int rows) throws Exception {
		FriendActivitiesFragment feed = page(friends, FriendActivitiesFragment.class);
		ListView lv = (ListView) feed.getView().findViewById(R.id.friends_lv);
		// Services started by the fragment are only queued, so each poll runs them. The wait ends
		// only at the exact row count, never at a higher one.
		waitFor(() -> { // the feed starts its service once its first DB load is done
			runStartedServices();
			return lv.getAdapter().getCount() == rows;
		});
		return lv;
	}

	/** Taps the feed's first row (peter.bikes' ride) and opens the detail that the tap starts. */
	private DetailActivity openFirst(FriendsActivity friends, ListView lv) {
		// Passes the adapter's id for row 0 as the id argument, the same one a real tap would
		// give.
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		Intent intent = shadowOf(friends).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	@Test
	public void feedShowsTheFriendsActivitiesAndTheFirstOpensWithItsTrack() throws Exception {
		FriendsActivity friends = openFriends().get();
		ListView lv = feed(friends, 2);
		FriendActivitiesFragment feed = page(friends, FriendActivitiesFragment.class);
		// Rows are rendered fresh through getView. Each info line begins with the owner's handle
		// in parentheses, which fixes the order the feed must have.
		String first = ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.info_tv)).getText().toString();
		String second = ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.info_tv)).getText().toString();
		assertTrue(first, first.startsWith("(peter.bikes) "));
		assertTrue(second, second.startsWith("(eva_runs) "));

		// The second friend's row must open the pro offer: the wait holds until the child fragment
		// tagged friendActivitiesList is a GetProDialogFragment, and no activity may start.
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		waitFor(() -> feed.getChildFragmentManager().findFragmentByTag("friendActivitiesList") instanceof GetProDialogFragment);
		assertNull(shadowOf(friends).getNextStartedActivity());

		DetailActivity detail = openFirst(friends, lv);
		// The detail loads its activity and track asynchronously, so both must be set before
		// comparing.
		waitFor(() -> detail.getActivity() != null && detail.getActivity().track2 != null);
		ActivityModel am = detail.getActivity();
		Store.Activity ride = server.store.activitiesOf("peter.bikes").get(0);
		assertEquals(ride.id, am.id);
		assertEquals(ride.name, detail.getSupportActionBar().getTitle());
		List<Tcx.Point> points = ride.tcx.points();
		// The stored track's last value in that column is compared with the TCX file's last
		// latitude, so the whole track must have arrived.
		assertEquals(points.get(points.size() - 1).lat, am.track2.getByType(25)[points.size() - 1], 1e-5);
	}

	@Test
	public void aLikeAndACommentOnAFriendsActivityReachTheServerAndComeBackOnTheNextOpening() throws Exception {
		FriendsActivity friends = openFriends().get();
		ListView lv = feed(friends, 2);
		DetailActivity detail = openFirst(friends, lv);
		ActivityDetailFragment adf = (ActivityDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		// Waiting for comms makes sure the detail's comment data has loaded before the like and
		// comment menu items are used.
		waitFor(() -> get(adf, "comms") != null);
		Store.Activity ride = server.store.activitiesOf("peter.bikes").get(0);
		shadowOf(detail).clickMenuItem(7); // likes
		// The like counts only once the store's like list holds the account's display name.
		waitFor(() -> ride.likes.contains(server.store.displayName));
		shadowOf(detail).clickMenuItem(6); // comments
		// idle lets the comments fragment attach before it is looked up by its tag.
		idle();
		CommentsFragment cf = (CommentsFragment) detail.getSupportFragmentManager().findFragmentByTag("commentsFragment");
		((EditText) cf.getView().findViewById(R.id.comment_et)).setText("Steep climb, well done");
		cf.getView().findViewById(R.id.addComment_btn).performClick();
		waitFor(() -> server.store.comments(ride).size() == 1);
		assertEquals("Steep climb, well done", server.store.comments(ride).get(0).get("body").getAsString());

		// A second openFirst builds a new DetailActivity from the same feed row, so likedByMe and
		// the comment text come back from the server, not from the first screen.
		ActivityDetailFragment again = (ActivityDetailFragment) openFirst(friends, lv).getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		waitFor(() -> get(again, "comms") != null);
		assertTrue(((CommentModel.CommentsRoot) get(again, "comms")).likedByMe);
		List<CommentModel> comments = get(again, "comments");
		assertEquals("Steep climb, well done", comments.get(0).text);
	}

	private void addFriendActivity(String owner, String file) throws Exception {
		try (InputStream in = new FileInputStream("stubs/data/friends/" + owner + "/" + file)) {
			// Sets the owner on what addTcx returns so the activity is served as that friend's;
			// try-with-resources closes the file even if adding fails.
			server.store.addTcx(in, file).owner = owner;
		}
	}

	@Test
	public void theFirstFeedLoadTakesEveryPageAndARefreshAddsOnlyNewActivities() throws Exception {
		// Twenty more activities on top of the two already served give the 22 rows the first load
		// must reach.
		for (int i = 0; i < 20; i++) addFriendActivity("eva_runs", "park_run.tcx");
		FriendsActivity friends = openFriends().get();
		ListView lv = feed(friends, 22);
		FriendActivitiesFragment feed = page(friends, FriendActivitiesFragment.class);
		addFriendActivity("peter.bikes", "hill_ride.tcx");
		// onRefresh is called directly; the service it starts runs in runStartedServices.
		feed.onRefresh();
		runStartedServices();
		waitFor(() -> lv.getAdapter().getCount() == 23);
		// The DB must hold exactly 23, so the refresh added the new ride without storing the
		// earlier 22 again.
		assertEquals(23, db.getFriendActivities(friends.getAccountId(), "subscriptionFeed").size());
	}

	/** The friend's screen, a pro screen, opened from behind the check as the friends list opens it. */
	private Intent friendDetail(PrefsModel prefs) {
		// Every call adds a Garmin account to the DB and puts its id into the intent.
		return new Intent(RuntimeEnvironment.getApplication(), FriendDetailActivity.class).putExtra("username", "eva_runs").putExtra("accountId", addGarminAccount()).putExtra("prefs", prefs);
	}

	@Test
	public void aFriendsDetailShowsTheHeightInFeetAndTheMonthlyStatsInAnyLanguage() throws Exception {
		Locale locale = Locale.getDefault();
		// A non-English default locale covers the "any language" part of the test, and finally
		// restores the previous default even when an assertion fails.
		Locale.setDefault(Locale.FRENCH);
		try {
			PrefsModel prefs = prefs();
			prefs.metric = false;
			Intent intent = friendDetail(prefs);
			// The friends list service fills the DB first, so the detail screen can find the
			// friend.
			runService(new Intent(RuntimeEnvironment.getApplication(), GarminFriendsListService.class).putExtra("accountId", intent.getLongExtra("accountId", 0)));
			FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, intent).setup().get();
			// With metric off, 168 cm is 66.1 in, shown as 5 feet 6 inches.
			waitFor(() -> texts(detail.findViewById(R.id.holder_ll)).contains("5'6\"")); // 168 cm
			assertFalse(((FriendStatsModel) get(detail, "fsm")).records.isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theFriendsAllActivitiesButtonWorksBeforeTheFriendIsLoaded() throws Exception {
		// The executor drops every task, so the friend's data never loads in this test.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load has not run yet
		FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, friendDetail(prefs())).setup().get();
		detail.findViewById(R.id.allActivities_btn).performClick();
		// The started intent must still carry the friend's handle, taken from the username extra,
		// though nothing was loaded.
		assertEquals("eva_runs", shadowOf(detail).getNextStartedActivity().getStringExtra("handle"));
	}

	@Test
	public void aSwimsMaximumCadenceIsItsMaximum() throws Exception {
		// Only a minimum and a maximum swim cadence are given; the assertion needs the 31 maximum,
		// not the 22 minimum.
		FriendActivityModel swim = FriendActivityModel.fromGarminJSON(new JSONObject("{\"activityId\": 1, \"ownerId\": 2, \"activityName\": \"Pool\", \"startTimeLocal\": \"2025-05-01 07:00:00\", "
				+ "\"minSwimCadenceInStrokesPerMinute\": 22, \"maxSwimCadenceInStrokesPerMinute\": 31}"));
		assertEquals(31, swim.maxCadence, 0);
	}

	@Test
	public void aFriendsMonthlyGraphShowsTheMonthAfterAMonthWithoutActivities() throws Exception {
		FriendStatsModel stats = new FriendStatsModel();
		for (String month : new String[] {"Jan-2025", "Mar-2025"}) {
			// Records exist for January and March only, so February has none; org.json accepts the
			// single quotes.
			stats.addRecord(new JSONObject("{'month': '" + month + "', 'totalActivities': 2, 'totalDistance': 10000, 'totalDuration': 3600, 'totalCalories': 700, 'totalElevationGain': 50, 'parentActivityType': {'typeKey': 'running'}}"));
		}
		Recorder canvas = new Recorder();
		draw(new FriendsStatsGraph(RuntimeEnvironment.getApplication(), stats, prefs()), canvas); // as FriendDetailActivity adds it
		// The recorded texts must be exactly Jan and Mar, in that order, so March keeps its label
		// after the empty month.
		assertEquals(Arrays.asList("Jan", "Mar"), canvas.texts);
	}

	@Test
	public void friendsListKeepsAcceptedConnectionsAndATapShowsGetPro() throws Exception {
		FriendsActivity friends = openFriends().get();
		FriendsListFragment list = page(friends, FriendsListFragment.class);
		// The refresh is triggered directly and its service run before the list is read.
		list.onRefresh();
		runStartedServices();
		ListView lv = (ListView) list.getView().findViewById(R.id.friends_lv);
		ArrayList<String> accepted = new ArrayList<>();
		// Counts the connections with status 2, which the test treats as accepted; the list must
		// show that many rows.
		for (JsonElement c : server.store.array("connections")) {
			if (c.getAsJsonObject().get("status").getAsInt() == 2) accepted.add(c.getAsJsonObject().get("fullName").getAsString());
		}
		waitFor(() -> lv.getAdapter().getCount() == accepted.size());
		for (int i = 0; i < accepted.size(); i++) {
			// Each shown name must be one of the accepted full names.
			assertTrue(accepted.contains(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name_tv)).getText().toString()));
		}
		// As in the feed, a tap must show the GetProDialogFragment tagged friendsList and start no
		// activity.
		lv.performItemClick(null, 0, 0);
		waitFor(() -> list.getChildFragmentManager().findFragmentByTag("friendsList") instanceof GetProDialogFragment);
		assertNull(shadowOf(friends).getNextStartedActivity());
	}

	@Test
	public void aRotationWhileTheFeedLoadsShowsBothPagesAndTheFeedAgain() throws Exception {
		List<Runnable> loads = new ArrayList<>();
		// Holds back every AsyncTask the first instance starts.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<FriendsActivity> friends = openFriends();
		// recreate happens while the held loads are still unrun.
		friends.recreate();
		// Clears the override before the held loads run, so loads of the recreated screen are no
		// longer collected.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable load : loads) load.run(); // the first feed's load ends after its fragment is gone
		// Both pages must survive the recreate, and feed then waits for both rows on the new
		// instance.
		assertEquals(2, ((ViewPager) friends.get().findViewById(R.id.pager)).getAdapter().getCount());
		feed(friends.get(), 2);
	}
}
