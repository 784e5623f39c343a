/*
 * Base for the Strava intent services. get sends a blocking GET to a path under baseURL through
 * the shared static SyncHttpClient, with this instance's token as a bearer Authorization header.
 */
package sk.fenlevel.gcviewer.services;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class BaseStravaService extends IntentService
{
	public static final String baseURL = "https://www.strava.com/api/v3/";
	public static SyncHttpClient syncClient = new SyncHttpClient();
	/**
	 * Held per instance, unlike the SportTracks token. Set it before calling get, or the header
	 * will read "Bearer null".
	 */
	public String token;
	public static final int INTENT_TYPE_PROGRESS = 0;
	public static final int INTENT_TYPE_COMPLETE = 1;
	public static final int INTENT_TYPE_START = 2;
	public static final int INTENT_TYPE_ERROR = 3;

	public BaseStravaService(String name)
	{
		super("BaseStravaService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}

	public void get(String relativeUrl, TextHttpResponseHandler callback)
	{
		Header[] headers = new BasicHeader[]{new BasicHeader("Authorization", "Bearer " + token)};

		syncClient.get(this, baseURL + relativeUrl, headers, null, callback);
	}
}
