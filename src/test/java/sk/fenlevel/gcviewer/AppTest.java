package sk.fenlevel.gcviewer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sk.fenlevel.gcviewer.adapters.MainPagerAdapter;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import stubs.server.ReplacementServer;
import stubs.server.Store;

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
		sk.fenlevel.gcviewer.models.ActivityModel.resetCache();
		server = ReplacementServer.start(new File("stubs/data"), new File("target/stubs.p12"), "changeit".toCharArray());
	}

	/** Signs in to the Garmin account from the sign-in screen, as a user does. */
	protected LoginActivity signInToGarmin(String password) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("prefs", prefs());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username_et)).setText(server.store.username);
		((EditText) login.findViewById(R.id.password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Restarts the server on a copy of stubs/data that also holds the tuesday run (close to the morning run, three days later, on its course). */
	protected void serveTheTuesdayRun() throws Exception {
		File data = Files.createTempDirectory("tuesday").toFile();
		for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		Files.copy(new File("src/test/resources/tuesday_run.tcx").toPath(), new File(data, "tuesday_run.tcx").toPath());
		server = ReplacementServer.start(data, new File("target/stubs.p12"), "changeit".toCharArray());
	}

	/** The server's activity made from the given file. */
	protected Store.Activity activity(String file) {
		for (Store.Activity a : server.store.activities()) if (a.file.equals(file)) return a;
		throw new AssertionError(file);
	}

	/** Adds to the server, as the given file, the morning run with each match of the pattern replaced. */
	protected Store.Activity serveTheMorningRunWith(String regex, String replacement, String file) throws Exception {
		String tcx = new String(Files.readAllBytes(new File("stubs/data/morning_run.tcx").toPath()), "UTF-8").replaceAll(regex, replacement);
		return server.store.addTcx(new java.io.ByteArrayInputStream(tcx.getBytes("UTF-8")), file);
	}

	/** Leaves no DB behind for test classes that open their own (the DB keeps its instance in static fields). */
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

	/** A touch at x, at three fifths of the view's height. */
	protected static void touch(View v, int action, float x) {
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), action, x, v.getHeight() * 0.6f, 0));
	}

	/** A double tap at from and a drag to to, as a line graph selects a range. The graph counts two taps as one double tap
	 *  only within 350 ms of the real clock, so the taps are tried again after a pause while a slow run parted them. */
	protected static void doubleTapAndDrag(View line, float from, float to) throws Exception {
		for (int tries = 0; tries < 5; tries++) {
			if (tries > 0) Thread.sleep(400);
			for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_DOWN}) touch(line, action, from);
			if (AppTest.<Boolean>get(line, "inDoubleClick")) break;
		}
		touch(line, android.view.MotionEvent.ACTION_MOVE, to);
		touch(line, android.view.MotionEvent.ACTION_UP, to);
	}

	/** Lays the view out at 400 x 200, as a graph's screen does, and draws it onto the canvas. */
	protected static void draw(View v, android.graphics.Canvas canvas) {
		v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 400, 200);
		v.draw(canvas);
	}

	/** A canvas that keeps the texts and the rectangles' tops drawn on it. */
	protected static class Recorder extends android.graphics.Canvas {
		final List<String> texts = new ArrayList<String>();
		final List<Float> tops = new ArrayList<Float>();

		@Override
		public void drawText(String text, float x, float y, android.graphics.Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
			tops.add(top);
		}
	}

	/** The account's screen as the launcher opens it (accountId, type, prefs), settled. */
	protected ActivitiesActivity openAccount(long accountId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class)
				.putExtra("accountId", accountId).putExtra("type", AccountModel.TYPE_GARMIN).putExtra("prefs", prefs());
		ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/** Clicks the drawer row that shows the text, as a user does, and lets the pager move to what it added. */
	protected void clickDrawerItem(ActivitiesActivity activity, int text) {
		RecyclerView rv = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
		rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 600, 3000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView name = (TextView) rv.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
			if (name != null && name.getText().toString().equals(activity.getString(text))) {
				rv.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		fail("no drawer item " + activity.getString(text));
	}

	/** The page that the account screen's pager shows. */
	protected Fragment current(ActivitiesActivity activity) {
		ViewPager vp = (ViewPager) activity.findViewById(R.id.main_vp);
		return ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem());
	}

	/** Every text shown under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/** Opens the first account from the launcher, as a user does, and starts the activities screen that it starts. */
	protected ActivityController<ActivitiesActivity> openAccount() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.accounts_lv)).performItemClick(null, 0, 0);
		ActivityController<ActivitiesActivity> controller = Robolectric.buildActivity(ActivitiesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The page that the activities screen shows last, once its view is made. */
	protected Fragment lastPage(ActivitiesActivity activities) throws Exception {
		PagerAdapter adapter = ((ViewPager) activities.findViewById(R.id.main_vp)).getAdapter();
		Fragment page = ((MainPagerAdapter) adapter).getItem(adapter.getCount() - 1);
		waitFor(() -> page.getView() != null);
		return page;
	}

	/** The texts of a view and its children, one a line. */
	protected static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
		return sb.toString();
	}

	/** Syncs the account's activities from the server, then opens the account from the launcher as a user does. */
	protected ActivitiesActivity openSyncedAccount() throws Exception {
		long accountId = addGarminAccount();
		runService(new Intent(RuntimeEnvironment.getApplication(), sk.fenlevel.gcviewer.services.GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", accountId));
		ActivitiesActivity activity = openAccount().get();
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

	/** A private field of the object or of one of its superclasses. */
	@SuppressWarnings("unchecked")
	protected static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
