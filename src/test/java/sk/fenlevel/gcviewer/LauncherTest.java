/*
 * Robolectric tests of the launcher screen and of the database upgrade. The first test stores one
 * Garmin account and builds MainActivity. It checks the listed rows, that tapping the Garmin add
 * row opens LoginActivity, and that tapping the account starts ActivitiesActivity with its id,
 * type and prefs extras. Built from that intent, ActivitiesActivity shows AllActivitiesFragment
 * first. The second test replays onUpgrade on in-memory databases of two older versions.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {

	@Test
	public void launcherListsAccountsAndOpensTheChosenOne() {
		AccountModel am = new AccountModel();
		am.name = "runner@example.org";
		am.password = "secret";
		am.type = AccountModel.TYPE_GARMIN;
		long id = DB.initialize(RuntimeEnvironment.getApplication()).addAccount(am);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.accounts_lv);
		// Six rows in all: the one stored account at position 0, and at position 1 a row whose
		// second line names the Garmin kind.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("runner@example.org", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
		String addGarmin = ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText().toString();
		assertEquals(main.getString(R.string.main_kindGarmin), addGarmin);

		// getNextStartedActivity consumes the queued intent, so the next click's intent is read
		// fresh.
		list.performItemClick(null, 1, 1);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitiesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("accountId", 0));
		assertEquals(AccountModel.TYPE_GARMIN, started.getIntExtra("type", -1));
		assertTrue(started.getSerializableExtra("prefs") instanceof PrefsModel);

		// Building the activity from the launcher's own intent shows that its extras are enough to
		// open the account.
		ActivityController<ActivitiesActivity> controller = Robolectric.buildActivity(ActivitiesActivity.class, started).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ActivitiesActivity activities = controller.get();
		assertTrue(activities.getSupportFragmentManager().getFragments().get(0) instanceof AllActivitiesFragment);
	}

	/** A database of an older version upgrades: version 45's accounts get the newer columns, version 40's tables are made anew. */
	@Test
	public void anOlderDatabaseUpgradesAndKeepsItsAccountsFromVersion41On() {
		// Each version gets a fresh in-memory database, from create(null), holding only the old
		// accounts table with one row.
		for (int version : new int[] {40, 45}) {
			SQLiteDatabase old = SQLiteDatabase.create(null);
			old.execSQL("CREATE TABLE accounts(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, password TEXT, type INTEGER)");
			old.execSQL("INSERT INTO accounts(name, password, type) VALUES ('runner@example.org', 'secret', 0)");
			db.onUpgrade(old, version, DB.DATABASE_VERSION);
			// The query asks for the current account fields, so it would throw if the upgrade had
			// not added the newer columns.
			Cursor c = old.query(DB.TABLE_ACCOUNTS, DB.ACCOUNT_FIELDS, null, null, null, null, null);
			assertEquals(version == 45 ? 1 : 0, c.getCount());
			c.close();
			old.close();
		}
	}
}
