/*
 * Synchronizes TrainingPeaks workouts for one account into the local database. It either fetches
 * whole calendar years or refreshes one stored workout with extended data. onHandleIntent posts
 * the stored credentials to the web service, parses each XML reply with a SAX handler and passes
 * the list to updateProgress. updateProgress merges that list against the stored and deleted ID
 * lists, which are kept in fields for one intent. Broadcasts report progress: "type" 2 at the
 * start of list modes, 0 after each batch, and 1 at the end, or a reload broadcast after a single
 * refresh.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.TrainingPeaksActivitiesHandler;
import sk.fenlevel.gcviewer.components.TrainingPeaksActivityHandler;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class TrainingPeaksActivitiesListService extends BaseTrainingPeaksService {
	public final static String BROADCAST_ACTIVITY_RELOAD = "activityReload";
	public final static String BROADCAST_ACTIVITIES_PROGRESS = "activitiesProgress";
	private Intent progressUpdateIntent;
	private String lastResponse;
	private ArrayList<Long> activityIDs;
	private ArrayList<Long> deletedActivityIDs;
	private DB database;
	private int type;
	private long accountId;

	/**
	 * Mode comes from the "type" extra. Type 2 refreshes the workout whose row id is in the "_id"
	 * extra, type 1 fetches only the current year, and any other value walks back year by year.
	 */
	protected void onHandleIntent(Intent intent) {
		type = intent.getExtras().getInt("type");
		accountId = intent.getExtras().getLong("accountId");
		progressUpdateIntent = null;
		long origAmID = 0;
		PrefsModel prefs = new PrefsModel();
		prefs.timeOffset = 0;
		ActivityModel origAm = null;
		database = DB.initialize(getApplicationContext());
		if(type != 2) {
			progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
			progressUpdateIntent.putExtra("type", 2);
			sendBroadcast(progressUpdateIntent);
		}
		AccountModel acc = database.getAccount(accountId);
		String name = acc.name;
		String password = acc.password;
		activityIDs = database.getActivityIDs("activities", accountId);
		deletedActivityIDs = database.getActivityIDs("activitiesDeleted", accountId);
		RequestParams rp = new RequestParams();
		rp.put("username", name);
		rp.put("password", password);
		int year = new DateTime().getYear();
		boolean loadNext = true;
		while(loadNext) {
			// A failed request leaves this null, so StringReader throws and the catch below skips
			// the batch instead of reparsing the previous reply.
			lastResponse = null;
			if(type == 1) loadNext = false;
			String url = "https://www.trainingpeaks.com/tpwebservices/service.asmx/GetWorkoutsForAthlete";
			if(type == 2) {
				origAmID = intent.getExtras().getLong("_id");
				origAm = database.getActivity(origAmID, prefs);
				url = "https://www.trainingpeaks.com/tpwebservices/service.asmx/GetExtendedWorkoutsForAccessibleAthlete";
				rp.put("workoutIds", Long.toString(origAmID));
				rp.put("personId", acc.extra);
				loadNext = false;
			}
			else {
				// rp is reused, so these puts replace the previous dates. With current year Y, the
				// first pass requests Y and leaves year at Y-1.
				rp.put("startDate", "1 1 " + year);
				rp.put("endDate", "12 31 " + year);
				year--;
			}
			// Checked after the decrement, so the last year requested is 1980, after which year
			// becomes 1979.
			if(year < 1980) loadNext = false;
			// The parse below reads lastResponse right after post returns, so it relies on
			// syncClient completing the request before returning.
			syncClient.post(url, rp, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					lastResponse = responseBody;
					super.onSuccess(statusCode, headers, responseBody);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
					error.printStackTrace();
					super.onFailure(statusCode, headers, responseBody, error);
				}
			});
			try {
				XMLReader xr;
				SAXParser sp;
				ArrayList<ActivityModel> activities = new ArrayList<ActivityModel>();
				if(type == 2) {
					ActivityModel am = new ActivityModel();
					am.copyExtended(origAm);
					am.id = origAmID;
					SAXParserFactory spf = SAXParserFactory.newInstance();
					sp = spf.newSAXParser();
					xr = sp.getXMLReader();
					disableExternalEntities(xr);
					TrainingPeaksActivityHandler handler = new TrainingPeaksActivityHandler(am);
					xr.setContentHandler(handler);
					xr.parse(new InputSource(new StringReader(lastResponse)));
					// The old row and its cache entry are dropped so updateProgress, which always
					// inserts in type 2, stores the reparsed workout under the same id.
					database.deleteActivity(origAm.id, true);
					ActivityModel.resetCache(origAm.id);
					activities.add(am);
				} else {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					sp = spf.newSAXParser();
					xr = sp.getXMLReader();
					disableExternalEntities(xr);
					TrainingPeaksActivitiesHandler handler = new TrainingPeaksActivitiesHandler(activities, this);
					xr.setContentHandler(handler);
					xr.parse(new InputSource(new StringReader(lastResponse)));
				}
				updateProgress(activities);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(type == 2) {
			File file = new File(getExternalFilesDir(null), origAmID + ".track2");
			file.delete();
			progressUpdateIntent = new Intent(BROADCAST_ACTIVITY_RELOAD);
			progressUpdateIntent.putExtra("type", 1);
			sendBroadcast(progressUpdateIntent);
		} else {
			progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
			progressUpdateIntent.putExtra("type", 1);
			sendBroadcast(progressUpdateIntent);
		}
		super.onHandleIntent(intent);
	}

	/**
	 * A parser that rejects either feature throws SAXException, which is ignored. If the first
	 * call throws, the second is never attempted and the reader is used as is.
	 */
	private static void disableExternalEntities(XMLReader xr) {
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(SAXException e) {
			// the parser does not support these features
		}
	}

	public void updateProgress(ArrayList<ActivityModel> activities) {
		ActivityModel am, origAm = null;
		for(int i = 0; i < activities.size(); i++) {
			am = activities.get(i);
			am.accountId = accountId;
			// For types 1 and 3, an already stored workout keeps its track and extended data,
			// loses its detail rows and is re-inserted. Removing its id here makes pos -1 below.
			if((type == 3 || type == 1) && activityIDs.indexOf(am.id) != -1) {
				origAm = database.getActivity(am.id, new PrefsModel());
				am.copyTrackData(origAm);
				database.deleteActivityDetails(am.id);
				int pos = activityIDs.indexOf(am.id);
				activityIDs.remove(pos);
				ActivityModel.resetCache(am.id);
			}
			if(origAm != null) am.copyExtended(origAm);
			origAm = null;
			// IDs in deletedActivityIDs are never re-added. For other list types, an already
			// stored workout is only struck from activityIDs and not rewritten.
			if(deletedActivityIDs.indexOf(am.id) == -1) {
				int pos = activityIDs.indexOf(am.id);
				if(type == 2 || pos == -1) {
					database.addActivity(am);
				} else {
					activityIDs.remove(pos);
				}
			}
		}
		activities.clear(); // free up the memory
		progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
		progressUpdateIntent.putExtra("type", 0);
		sendBroadcast(progressUpdateIntent);
	}
}
