/*
 * Base for the Garmin intent services, supplying a login that gets the account's GarminConnectApi
 * from the app's user component and signs in with it. login(context, accountId) looks the
 * credentials up in the database. The four-argument login tries newLogin a second time when the
 * first attempt reports RESULT_LOGIN_ERROR.
 */
package sk.fenlevel.gcviewer.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.errors.UserNotLoggedInError;
import sk.fenlevel.gcviewer.models.AccountModel;

public class BaseGarminService extends IntentService
{
	protected GarminConnectApi mService;
	public static final int INTENT_TYPE_PROGRESS = 0;
	public static final int INTENT_TYPE_COMPLETE = 1;
	public static final int INTENT_TYPE_START = 2;
	public static final int INTENT_TYPE_ERROR = 3;
	public static final int RESULT_LOGIN_ERROR = 1;
	public static final int RESULT_LOGIN_OK = 0;
	/**
	 * Static, so it is shared by every instance. newLogin only attempts a sign-in when this is 0
	 * or at least 20 minutes (20 * 60 * 1000 ms) in the past.
	 */
	public static long lastLoggedIn = 0;

	public BaseGarminService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}

	/**
	 * synchronized stops concurrent calls on one instance from replacing mService at the same
	 * time. Both a false return from login and a UserNotLoggedInError yield RESULT_LOGIN_ERROR.
	 * When the time check skips the attempt, the method returns RESULT_LOGIN_OK and leaves
	 * mService unchanged.
	 */
	public synchronized int newLogin(Context context, long accountId, String username, String password)
	{
		int result = RESULT_LOGIN_OK;

		if (System.currentTimeMillis() - lastLoggedIn >= 20 * 60 * 1000 || lastLoggedIn == 0)
		{
			mService = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();

			boolean loggedIn;

			try
			{
				loggedIn = mService.login(username, password);

				if (!loggedIn)
				{
					result = RESULT_LOGIN_ERROR;
				}
			}
			catch (UserNotLoggedInError e)
			{
				result = RESULT_LOGIN_ERROR;
			}
		}

		return result;
	}

	public int login(Context context, long accountId)
	{
		DB database = DB.initialize(context.getApplicationContext());

		AccountModel am = database.getAccount(accountId);

		return login(context, accountId, am.name, am.password);
	}

	public int login(Context context, long accountId, String username, String password)
	{
		int resultCode = newLogin(context, accountId, username, password);

		if (resultCode == RESULT_LOGIN_ERROR)
		{
			resultCode = newLogin(context, accountId, username, password);
		}

		return resultCode;
	}
}
