/*
 * Robolectric tests that pro features show GetProDialogFragment instead of their screen, and that
 * the account's screens show a requested ad. synced stores a Garmin account, runs the given list
 * services, opens the account and checks the ad. Each test then triggers a gated drawer entry,
 * list row or share button, and hands the host, fragment manager and tag to assertGate. assertGate
 * checks that no activity started, that the dialog under that tag is showing, and that its button
 * queues the market intent. assertMarket compares that intent with one that Config.openMarket
 * builds for the same tag. The health test checks that the list stops at ten records and that its
 * footer goes to the market.
 */
package sk.fenlevel.gcviewer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.fenlevel.gcviewer.fragments.ActivityInfoFragment;
import sk.fenlevel.gcviewer.fragments.FriendsListFragment;
import sk.fenlevel.gcviewer.fragments.GetProDialogFragment;
import sk.fenlevel.gcviewer.fragments.HealthListFragment;
import sk.fenlevel.gcviewer.fragments.TrainingsListFragment;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.GarminFriendsListService;
import sk.fenlevel.gcviewer.services.GarminHealthListService;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;
import sk.fenlevel.gcviewer.utils.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProCheckTest extends AppTest {

	/** The Get Pro dialog is up under its tag; its button starts the market intent that Config.openMarket builds, and nothing else was started. */
	private void assertGate(FragmentActivity host, FragmentManager fm, String tag) {
		// Idling first commits the dialog transaction; any activity already queued would mean the
		// gate let the user through.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(tag + " passed the gate", shadowOf(host).getNextStartedActivity());
		GetProDialogFragment dialog = (GetProDialogFragment) fm.findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		assertTrue(dialog.getDialog().isShowing());
		// The button's click must queue the market intent, which assertMarket then consumes.
		dialog.getView().findViewById(R.id.pro_btn).performClick();
		assertMarket(host, tag);
		// Dismissed and idled so that a later gate in the same test starts with this dialog gone.
		dialog.dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void assertMarket(Activity host, String tag) {
		// Takes the intent the click queued; openMarket then queues a second, and filterEquals
		// compares the two by action, data, type, class and categories, ignoring extras.
		Intent market = shadowOf(host).getNextStartedActivity();
		assertNotNull(tag, market);
		Config.openMarket(host, tag);
		assertTrue(tag, market.filterEquals(shadowOf(host).getNextStartedActivity()));
		assertEquals("market", market.getData().getScheme());
	}

	private void assertAdBox(Activity host) {
		AdView ad = (AdView) host.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Besides being visible, the ad view must have been given a request.
		assertNotNull(ad.getLastRequest());
	}

	private ActivitiesActivity synced(Class<?>... services) throws Exception {
		long accountId = addGarminAccount();
		// Each service runs with type 0 and the new account id, filling the database before the
		// account opens.
		for (Class<?> c : services) runService(new Intent(RuntimeEnvironment.getApplication(), c).putExtra("type", 0).putExtra("accountId", accountId));
		ActivitiesActivity activities = openAccount().get();
		assertAdBox(activities);
		return activities;
	}

	@Test
	public void drawerGatesShowTheDialogAndNoScreen() throws Exception {
		ActivitiesActivity activities = synced();
		// The page count is noted so the final check can show that the gated entries added no
		// page.
		int pages = ((ViewPager) activities.findViewById(R.id.main_vp)).getAdapter().getCount();
		// Each pair of drawer clicks reaches one gated item; the tag passed to assertGate names
		// the dialog it must raise.
		clickDrawerItem(activities, R.string.drawer_goals);
		clickDrawerItem(activities, R.string.drawer_goalsActive);
		assertGate(activities, activities.getSupportFragmentManager(), "goalsActive");
		clickDrawerItem(activities, R.string.drawer_calendar);
		clickDrawerItem(activities, R.string.drawer_calendarByYear);
		assertGate(activities, activities.getSupportFragmentManager(), "calendarYear");
		assertEquals(pages, ((ViewPager) activities.findViewById(R.id.main_vp)).getAdapter().getCount());
	}

	@Test
	public void listRowGatesShowTheDialogInsteadOfTheDetail() throws Exception {
		ActivitiesActivity activities = synced(GarminTrainingListService.class, GarminFriendsListService.class);
		clickDrawerItem(activities, R.string.drawer_trainingPlans);
		TrainingsListFragment trainings = (TrainingsListFragment) lastPage(activities);
		ListView plans = (ListView) trainings.getView().findViewById(R.id.trainings_lv);
		waitFor(() -> plans.getAdapter().getCount() > 0);
		// Passes the row's view, position and item id, as a tap on the row would.
		plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, plans.getAdapter().getItemId(0));
		assertGate(activities, trainings.getChildFragmentManager(), "trainingPlansList");

		clickDrawerItem(activities, R.string.drawer_friends);
		// Friends opens in its own activity, built from the intent that the drawer click queued.
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, shadowOf(activities).getNextStartedActivity()).setup().get();
		assertAdBox(friends);
		FriendsListFragment list = null;
		// The list is found among the child fragments of the friends container; the last match is
		// kept.
		for (Fragment f : friends.getSupportFragmentManager().findFragmentById(R.id.friends_fr).getChildFragmentManager().getFragments()) {
			if (f instanceof FriendsListFragment) list = (FriendsListFragment) f;
		}
		ListView rows = (ListView) list.getView().findViewById(R.id.friends_lv);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		assertGate(friends, list.getChildFragmentManager(), "friendsList");
	}

	@Test
	public void facebookShareOnTheDetailShowsTheDialog() throws Exception {
		ActivitiesActivity activities = synced(GarminActivitiesListService.class);
		RecyclerView list = (RecyclerView) activities.findViewById(R.id.activities_rv);
		waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(activities).getNextStartedActivity()).setup().get();
		assertAdBox(detail);
		// A one-slot array lets the lambda hand back the button it finds.
		View[] share = new View[1];
		waitFor(() -> {
			for (Fragment f : detail.getSupportFragmentManager().findFragmentById(R.id.detail_fr).getChildFragmentManager().getFragments()) {
				// The info page may not have its view yet, so the search repeats until the share
				// button is found.
				if (f instanceof ActivityInfoFragment && f.getView() != null) share[0] = f.getView().findViewById(R.id.share_fb);
			}
			return share[0] != null;
		});
		share[0].performClick();
		assertGate(detail, detail.getSupportFragmentManager(), "fbShare");
	}

	@Test
	public void healthListShowsTenRecordsAndTheFooterOpensTheMarket() throws Exception {
		// Adds eight daily records, days 10 to 17, to the server's health array before the sync.
		for (int day = 10; day < 18; day++) {
			JsonObject record = new JsonObject();
			record.addProperty("date", "2025-06-" + day);
			record.addProperty("weight", 72.0);
			server.store.array("health").add(record);
		}
		ActivitiesActivity activities = synced(GarminHealthListService.class);
		clickDrawerItem(activities, R.string.drawer_health);
		HealthListFragment health = (HealthListFragment) lastPage(activities);
		ListView rows = (ListView) health.getView().findViewById(R.id.health_lv);
		waitFor(() -> rows.getAdapter().getCount() > 1);
		assertEquals(1, rows.getFooterViewsCount());
		// Ten record rows and one footer, so the view at position 10 is the footer.
		assertEquals(10 + 1, rows.getAdapter().getCount());
		View footer = rows.getAdapter().getView(10, null, rows);
		assertEquals(activities.getString(R.string.pro_limit_records), text(footer).trim());
		// The footer click must go to the market under the tag healthFooter.
		footer.performClick();
		assertMarket(activities, "healthFooter");
	}
}
