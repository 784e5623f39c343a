/*
 * Signs in to TrainingPeaks through a shared static SyncHttpClient with a 60000 ms timeout and
 * extracts the person id. login posts the same form credentials to two URLs in sequence. The body
 * of the second response is kept in lastResponse, and the id is parsed from it.
 */
package sk.fenlevel.gcviewer.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class BaseTrainingPeaksService extends IntentService
{
	public static SyncHttpClient syncClient = new SyncHttpClient();

	public BaseTrainingPeaksService()
	{
		super("BaseTrainingPeaksService");
		syncClient.setTimeout(60000);
	}

	/**
	 * Replaces the shared client with a new one and reapplies the 60000 ms timeout. Instances
	 * already reach this static field, so they use the new client from then on.
	 */
	public static void resetClient()
	{
		syncClient = new SyncHttpClient();
		syncClient.setTimeout(60000);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

	}

	String lastResponse;

	public String login(String username, String password, Context ctx)
	{
		RequestParams params = new RequestParams();

		params.put("UserName", username);
		params.put("Password", password);

		syncClient.post("https://www.trainingpeaks.com/m/Login", params, new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody)
			{
				super.onSuccess(statusCode, headers, responseBody);
			}
		});

		syncClient.post("https://www.trainingpeaks.com/m/Shared/PersonInfo.js", params, new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody)
			{
				lastResponse = responseBody;
				super.onSuccess(statusCode, headers, responseBody);
			}
		});

		// Takes the text between "PersonId =  " (with two spaces) and the next semicolon, so
		// "PersonId =  42;" yields "42". Any failure is swallowed and null is returned; this
		// includes a null lastResponse and a missing marker.
		String personId = null;

		try
		{
			personId = lastResponse.split("PersonId =  ")[1].split(";")[0];
		}
		catch (Exception e)
		{
		}

		return personId;
	}
}
