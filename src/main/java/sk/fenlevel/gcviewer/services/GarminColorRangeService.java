/*
 * Refreshes the colour ranges for cadence, vertical oscillation and ground contact time from
 * Garmin Connect, storing each set under a LineGraph type code for the account in the intent.
 * loadRange catches its own exceptions, so each set is fetched and replaced on its own, and a
 * failure in one does not stop the others.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.views.LineGraph;

public class GarminColorRangeService extends BaseGarminService
{

	private long accountId;

	public GarminColorRangeService()
	{
		super("GarminColorRangeService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		this.accountId = intent.getExtras().getLong("accountId");
		DB database = DB.initialize(getApplicationContext());
		loadRange("Cadence", LineGraph.TYPE_DOUBLE_CADENCE, database);
		loadRange("VerticalOscillation", LineGraph.TYPE_VERTICAL_OSCILLATION, database);
		loadRange("GroundContactTime", LineGraph.TYPE_GROUND_CONTACT_TIME, database);
		stopSelf();
		super.onHandleIntent(intent);
	}

	/**
	 * Stored ranges of this type are deleted only after the response parses as a JSON array, so an
	 * unparseable response keeps the old ones. A failure while reading an item comes after the
	 * delete and leaves only the ranges added so far. The outer catch handles errors from the
	 * request itself.
	 */
	private void loadRange(String rangeName, int type, DB database)
	{
		try
		{
			GarminConnectApi service = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
			String resp = service.get("https://connect.garmin.com/proxy/vo2max-service/vo2max/colorrange/" + rangeName);

			try
			{
				JSONArray actsRoot = new JSONArray(resp);
				database.deleteRanges(accountId, type);

				int size = actsRoot.length();

				for (int x = 0; x < size; x++)
				{
					JSONObject item = actsRoot.getJSONObject(x);

					RangeModel range = RangeModel.fromJSON(item);

					range.accountId = accountId;
					range.type = type;
					database.addRange(range);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
