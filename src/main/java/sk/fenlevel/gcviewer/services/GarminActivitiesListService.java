/*
 * Downloads a Garmin Connect account's activities into the database and reports progress through
 * broadcasts. TYPE_SINGLE refetches one stored activity by id, replaces its rows and deletes its
 * ".track2" file. The other types page through search results ten at a time, newest first. Each
 * activity that gets stored passes through processCourse, which links its course and saves it
 * once, and then processActivity, which saves the activity and any swim data. Stored and deleted
 * ids are loaded up front and decide whether a listed activity is skipped, replaced or added.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CourseModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class GarminActivitiesListService extends BaseGarminService
{
	public static final String BROADCAST_ACTIVITIES_PROGRESS = "activitiesProgress";
	public static final String BROADCAST_ACTIVITY_RELOAD = "activityReload";
	private long accountId;

	public static final int TYPE_FULL = 0;
	public static final int TYPE_LAST_10 = 1;
	public static final int TYPE_SINGLE = 2;
	public static final int TYPE_UPDATE_ALL = 3;

	private int type;

	public GarminActivitiesListService()
	{
		super("GarminActivitiesListService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// getExtras is dereferenced without a check, so the intent must carry an extras bundle
		// with "type" and "accountId".
		this.type = intent.getExtras().getInt("type");
		this.accountId = intent.getExtras().getLong("accountId");

		PrefsModel pm = new PrefsModel();
		pm.timeOffset = 0;

		ActivityModel origAm = null;
		Intent i;

		DB database = DB.initialize(getApplicationContext());
		GarminConnectApi service;

		if (type != TYPE_SINGLE)
		{
			i = new Intent(GarminActivitiesListService.BROADCAST_ACTIVITIES_PROGRESS);
			i.putExtra("type", INTENT_TYPE_START);
			sendBroadcast(i);
		}

		service = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();

		ArrayList<CourseModel> crs = database.getCourses(accountId);

		// Indexes the stored courses by id so that processCourse adds each course to the database
		// at most once across all pages.
		HashMap<Long, CourseModel> courses = new HashMap<Long, CourseModel>();

		int sz = crs.size();

		for (int x = 0; x < sz; x++)
		{
			CourseModel course = crs.get(x);
			courses.put(course.id, course);
		}

		boolean loadNext = true;
		int page = 1;
		int totalPages = -1;
		// These lists hold ids already stored and ids in the activitiesDeleted table. Entries are
		// removed from activityIDs as listed activities are matched against it.
		ArrayList<Long> activityIDs = database.getActivityIDs("activities", accountId);
		ArrayList<Long> deletedActivityIDs = database.getActivityIDs("activitiesDeleted", accountId);

		int retries = 0;

		if (this.type == TYPE_SINGLE)
		{
			try
			{
				long origAmID = intent.getExtras().getLong("_id");
				origAm = database.getActivity(origAmID, pm);
				// The old rows are deleted only after this response parses, so a failed request or
				// a bad response leaves the stored activity untouched.
				String lastResponse = service.get("https://connect.garmin.com/proxy/activity-service-1.3/json/activity/" + origAm.id);
				JSONObject activity = new JSONObject(lastResponse);
				ActivityModel am = ActivityModel.fromGarminJSON(activity.getJSONObject("activity"));

				database.deleteActivity(origAm.id, true);
				ActivityModel.resetCache(origAm.id);

				processCourse(database, courses, activity.getJSONObject("activity"), am);

				processActivity(origAm, database, am);

				File trackPath = new File(this.getExternalFilesDir(null), origAmID + ".track2");

				// File.delete returns false without throwing when the file does not exist.
				trackPath.delete();

				i = new Intent(BROADCAST_ACTIVITY_RELOAD);
				i.putExtra("type", BaseGarminService.INTENT_TYPE_COMPLETE);
				sendBroadcast(i);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			while (loadNext == true)
			{
				// TYPE_LAST_10 clears the flag before its first request, so it fetches only page 1
				// unless a NullPointerException sets the flag again.
				if (type == TYPE_LAST_10)
				{
					loadNext = false;
				}

				try
				{
					String lastResponse = service.get("https://connect.garmin.com/proxy/activity-search-service-1.2/json/activities?sortField=id&sortOrder=DESC&limit=10&currentPage=" + page);
					JSONObject actsRoot = new JSONObject(lastResponse);

					// totalPages is taken from the first successful response only. Until then, the
					// page limit check below never stops the loop.
					if (totalPages == -1)
					{
						totalPages = actsRoot.getJSONObject("results").getInt("totalPages");
					}

					JSONArray acts = actsRoot.getJSONObject("results").getJSONArray("activities");

					int size = acts.length();

					if (type == TYPE_SINGLE && size != 1)
					{
						continue;
					}

					for (int x = 0; x < size; x++)
					{
						JSONObject item = acts.getJSONObject(x).getJSONObject("activity");

						ActivityModel am = ActivityModel.fromGarminJSON(item);

						// In update-all and last-10 modes a known activity is replaced. Its track
						// data is copied onto the new model, its detail rows are deleted and its
						// id is removed from activityIDs, so the check below treats it as new and
						// stores it again. origAm is cleared, so processActivity receives null
						// here.
						if ((type == TYPE_UPDATE_ALL || type == TYPE_LAST_10) && activityIDs.indexOf(am.id) != -1)
						{
							origAm = database.getActivity(am.id, pm);
							am.copyTrackData(origAm);

							database.deleteActivityDetails(am.id);

							int pos = activityIDs.indexOf(am.id);
							activityIDs.remove(pos);

							origAm = null;
							ActivityModel.resetCache(am.id);
						}

						// Ids in activitiesDeleted are never stored again. Otherwise a known id is
						// removed from the list and skipped, and an unknown id is stored.
						if (deletedActivityIDs.indexOf(am.id) == -1)
						{
							int pos = activityIDs.indexOf(am.id);

							if (pos != -1)
							{
								activityIDs.remove(pos);
							}
							else
							{
								processCourse(database, courses, item, am);

								processActivity(origAm, database, am);
							}
						}
					}
				}
				catch (JSONException e)
				{
					// A JSON parse failure ends paging at once.
					loadNext = false;
					e.printStackTrace();
				}
				catch (Exception e)
				{
					// retries counts failures across all pages and is never reset, so the third
					// failure of this kind anywhere stops the loop. A failure that is not a
					// NullPointerException still moves on to the next page.
					retries++;

					// a null response is retried on the same page
					if (e.getClass().equals(NullPointerException.class))
					{
						page--;
						loadNext = true;
					}

					if (retries == 3)
					{
						loadNext = false;
					}

					e.printStackTrace();
				}

				page++;

				// With totalPages at 5, the loop handles pages 1 through 5. After page 5, page
				// becomes 6 and the loop ends.
				if (page > totalPages && totalPages != -1)
				{
					loadNext = false;
				}

				// A progress broadcast goes out after every page attempt, whether or not it
				// succeeded.
				i = new Intent(GarminActivitiesListService.BROADCAST_ACTIVITIES_PROGRESS);
				i.putExtra("type", INTENT_TYPE_PROGRESS);
				sendBroadcast(i);
			}

			i = new Intent(GarminActivitiesListService.BROADCAST_ACTIVITIES_PROGRESS);
			i.putExtra("type", INTENT_TYPE_COMPLETE);
			sendBroadcast(i);
		}

		stopSelf();
	}

	/**
	 * Saves the activity under this service's account. For a swim, any swim rows of origAm are
	 * deleted before the new swim data is added.
	 */
	private void processActivity(ActivityModel origAm, DB database, ActivityModel am)
	{
		am.accountId = accountId;

		database.addActivity(am);

		if (am.isSwim)
		{
			if (origAm != null)
			{
				database.deleteSwim(origAm);
			}
			database.addSwim(am);
		}
	}

	/**
	 * When CourseModel.fromJSON yields null, courseId is left unset. Otherwise the course is
	 * linked to the activity, and it is saved only if its id is not already in the map.
	 */
	private void processCourse(DB database, HashMap<Long, CourseModel> courses, JSONObject item, ActivityModel am) throws JSONException
	{
		CourseModel cm = CourseModel.fromJSON(item);

		if (cm != null)
		{
			am.courseId = cm.id;

			if (!courses.containsKey(cm.id))
			{

				database.addCourse(cm);
				courses.put(cm.id, cm);
			}
		}
	}
}
