/*
 * Robolectric tests of uploading an activity file to Garmin and the sync that follows it. The
 * upload helper writes the file to external storage, picks menu item 6 of the activity list,
 * builds the file browser from the intent that item started, taps the matching file and hands the
 * browser's result back to the account screen. The tests then check the toast, how many activities
 * the replacement server holds and whether a GarminActivitiesListService sync of type 1 was
 * queued.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Upload to Garmin (J4): the upload menu, the file browser, the upload and the sync that brings the activity back. */
public class UploadTest extends AppTest {

	/** Uploads the file through the list's menu and the file browser, as a user does; returns the list. */
	private AllActivitiesFragment upload(ActivitiesActivity activity, String name, byte[] content) throws Exception {
		AllActivitiesFragment list = last(activity, AllActivitiesFragment.class);
		names(list);
		// The file must exist before the browser is built, or it would not be listed.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
		list.onOptionsItemSelected(new RoboMenuItem(6));
		Intent browse = shadowOf(activity).getNextStartedActivity();
		BrowseFileActivity files = Robolectric.buildActivity(BrowseFileActivity.class, browse).setup().get();
		ListView lv = (ListView) files.findViewById(R.id.files_lv);
		// Taps every row with the given name; if none matches, the browser does not finish and the
		// assertion below fails.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((File) lv.getAdapter().getItem(i)).getName().equals(name)) lv.performItemClick(null, i, i);
		}
		assertTrue(files.isFinishing());
		// Delivers the browser's result code and data as the system would, which starts the
		// upload.
		shadowOf(activity).receiveResult(browse, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		return list;
	}

	@Test
	public void anUploadedTcxIsAddedOnTheServerAndSyncedIntoTheList() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		AllActivitiesFragment list = upload(activity, "lunch_run.tcx", Files.readAllBytes(new File("stubs/upload/lunch_run.tcx").toPath()));
		waitFor(() -> activity.getString(R.string.upload_successful).equals(ShadowToast.getTextOfLatestToast()));
		// The server held two activities before; the upload adds the third.
		assertEquals(3, server.store.activities().size());
		// Peeks rather than takes the intent, so runStartedServices can still run the sync.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(GarminActivitiesListService.class.getName(), sync.getComponent().getClassName());
		assertEquals(1, sync.getIntExtra("type", -1));
		runStartedServices();
		waitFor(() -> rows(list).size() == 3);
		boolean found = false;
		// The uploaded track is recognised by a distance near 400 and a duration near 120, each
		// within 1.
		for (sk.fenlevel.gcviewer.adapterItem.ActivityItem row : rows(list)) found |= Math.abs(row.getModel().distance - 400) < 1 && Math.abs(row.getModel().duration - 120) < 1;
		assertTrue(found);
	}

	@Test
	public void anUploadThatEndsAfterTheListIsLeftStillReportsAndStartsTheSync() throws Exception {
		runService(new Intent(RuntimeEnvironment.getApplication(), GarminActivitiesListService.class).putExtra("type", 0).putExtra("accountId", addGarminAccount()));
		ActivityController<ActivitiesActivity> controller = openAccount();
		names(last(controller.get(), AllActivitiesFragment.class));
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Holds back the upload task so it can only finish after the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		upload(controller.get(), "lunch_run.tcx", Files.readAllBytes(new File("stubs/upload/lunch_run.tcx").toPath()));
		// The account screen is destroyed before the held task runs.
		controller.pause().stop().destroy();
		for (Runnable task : tasks) task.run();
		// Lets whatever the finished task posted to the main looper run, including the toast.
		idle();
		// The toast still shows, with the text read from the application since the activity is
		// gone.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra("type", -1));
	}

	@Test
	public void aFileTheServerCannotReadFailsTheUploadAndStartsNoSync() throws Exception {
		ActivitiesActivity activity = openSyncedAccount();
		// Content that is not a track, so the server rejects it.
		upload(activity, "broken.tcx", "not a track".getBytes("UTF-8"));
		waitFor(() -> activity.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast()));
		// The server still holds only its two activities.
		assertEquals(2, server.store.activities().size());
		// A failed upload queues no sync at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}
}
