/*
 * Base for the SportTracks intent services, sending requests to relative paths under baseURL with
 * the static token as a bearer Authorization header. get runs on the shared, blocking
 * SyncHttpClient. post builds a new AsyncHttpClient on every call and sends the body with the
 * content type application/json.
 */
package sk.fenlevel.gcviewer.services;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class BaseSporttracksService extends IntentService
{
	public static final String baseURL = "https://api.sporttracks.mobi/api/v2/";
	public static SyncHttpClient syncClient = new SyncHttpClient();
	public static final int INTENT_TYPE_PROGRESS = 0;
	public static final int INTENT_TYPE_COMPLETE = 1;
	public static final int INTENT_TYPE_START = 2;
	public static final int INTENT_TYPE_ERROR = 3;
	/**
	 * Static, so one token serves every instance. Set it before calling get or post, or the header
	 * will read "Bearer null".
	 */
	public static String token;

	public BaseSporttracksService(String name)
	{
		super("BaseSporttracksService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}

	protected String getURL(String relativeUrl)
	{
		return baseURL + relativeUrl;
	}

	public void get(String relativeUrl, TextHttpResponseHandler callback)
	{
		Header[] headers = new BasicHeader[]{new BasicHeader("Authorization", "Bearer " + token)};

		syncClient.get(this, baseURL + relativeUrl, headers, null, callback);
	}

	/**
	 * AsyncHttpClient delivers the response to the callback later, so post returns before the
	 * request completes.
	 */
	public void post(String relativeUrl, TextHttpResponseHandler callback, byte[] body)
	{
		AsyncHttpClient client = new AsyncHttpClient();

		Header[] headers = new BasicHeader[]{new BasicHeader("Authorization", "Bearer " + token)};

		ByteArrayEntity entity = new ByteArrayEntity(body);

		client.post(this, baseURL + relativeUrl, headers, entity, "application/json", callback);
	}
}
