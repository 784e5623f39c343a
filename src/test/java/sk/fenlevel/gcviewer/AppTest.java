package sk.fenlevel.gcviewer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import stubs.server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: a fresh DB per test, the replacement server filled from stubs/data, and the host's part (services). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ReplacementServer server;
	protected DB db;

	@Before
	public void setUpApp() throws Exception {
		for (String name : new String[] {"instance", "context", "writable"}) {
			Field f = DB.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		db = DB.initialize(RuntimeEnvironment.getApplication());
		server = ReplacementServer.start(new File("stubs/data"), new File("target/stubs.p12"), "changeit".toCharArray());
	}

	protected long addGarminAccount() {
		AccountModel am = new AccountModel();
		am.name = server.store.username;
		am.password = server.store.password;
		am.type = AccountModel.TYPE_GARMIN;
		return db.addAccount(am);
	}

	protected PrefsModel prefs() {
		return PrefsModel.fromSharedPrefs(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	/** Runs the intent service as the host's service thread would, then every service that it started. */
	protected void runService(Intent intent) throws Exception {
		IntentService service = (IntentService) Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services that the app started, in order, until none is left. */
	protected void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(intent);
		}
	}

	/** Idles the main looper until the condition holds (work on other threads posts back to it). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Syncs the account's activities from the server, then opens the account from the launcher as a user does. */
	protected ActivitiesActivity openAccount() throws Exception {
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), sk.fenlevel.gcviewer.services.GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		sk.fenlevel.gcviewer.components.MainActivity main = Robolectric.buildActivity(sk.fenlevel.gcviewer.components.MainActivity.class).setup().get();
		((android.widget.ListView) main.findViewById(R.id.accounts_lv)).performItemClick(null, 0, 0);
		ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return activity;
	}

	/** Idles the main looper, delayed posts (the pager's page moves) included. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	/** The newest fragment of that class on the activity. */
	protected static <T extends android.support.v4.app.Fragment> T last(android.support.v4.app.FragmentActivity activity, Class<T> cls) {
		idle();
		T found = null;
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) found = cls.cast(f);
		}
		return found;
	}

	/** The rows of an activities list (AllActivitiesFragment). */
	@SuppressWarnings("unchecked")
	protected static java.util.List<sk.fenlevel.gcviewer.adapterItem.ActivityItem> rows(android.support.v4.app.Fragment list) {
		return ((com.mikepenz.fastadapter.adapters.FastItemAdapter<sk.fenlevel.gcviewer.adapterItem.ActivityItem>) ((android.support.v7.widget.RecyclerView) list.getView().findViewById(R.id.activities_rv)).getAdapter()).getAdapterItems();
	}

	/** The names in an activities list once it has loaded. */
	protected java.util.List<String> names(android.support.v4.app.Fragment list) throws Exception {
		waitFor(() -> !rows(list).isEmpty());
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (sk.fenlevel.gcviewer.adapterItem.ActivityItem i : rows(list)) names.add(i.getModel().name);
		return names;
	}

	/** Picks an entry in the dialog on top (a SelectionDialogFragment). */
	protected static void chooseInDialog(int position) {
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		idle();
	}

	/** Long-presses a row of an activities list, laid out first as the screen would be. */
	protected static void longPress(android.support.v4.app.Fragment list, int position) {
		android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) list.getView().findViewById(R.id.activities_rv);
		rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		rv.findViewHolderForAdapterPosition(position).itemView.performLongClick();
	}
}
