/*
 * Adds or refreshes a Strava account through an OAuth authorization page shown in a WebView. The
 * redirect to the app's own address yields a code, which is posted to a backend. processAuth reads
 * the access token and the athlete's name from the JSON reply. It updates the first stored Strava
 * account with that name, or adds a new one and starts its activity download. Finally it opens the
 * activities list and clears the WebView cookies; any failure shows a toast and closes the screen.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.StravaActivitiesListService;

public class LoginStravaActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView wv = new WebView(this);
		setContentView(wv);

		WebViewClient wvc = new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean overriding = false;

				Uri uri = Uri.parse(url);

				// Authorization pages leave overriding false, so the WebView keeps loading them.
				if(url.startsWith("https://www.strava.com/oauth/authorize")){

				}else if(url.startsWith("http://sk.fenlevel.gcviewer")){
					setContentView(R.layout.activity_login_strava);

					AsyncHttpClient ahc = new AsyncHttpClient();
					RequestParams rp = new RequestParams();
					String code = uri.getQueryParameter("code");

					rp.add("code", code);

					ahc.post("https://www.backend.example/strava_authorize.php", rp, new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseBody) {
							processAuth(responseBody);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
							Log.d("fail", "ure");
							Toast.makeText(LoginStravaActivity.this, R.string.error_couldntLogin, Toast.LENGTH_LONG).show();
							finish();
						}

					});
				}else{
					overriding = super.shouldOverrideUrlLoading(view, url);
				}

				return overriding;
			}

		};

		wv.setWebViewClient(wvc);
		wv.loadUrl("https://www.strava.com/oauth/authorize?client_id=YOUR_STRAVA_CLIENT_ID&response_type=code&redirect_uri=http://sk.fenlevel.gcviewer&approval_prompt=auto&scope=write view_private");
	}

	private void processAuth(String responseBody) {
		try{
			JSONObject json = new JSONObject(responseBody);
			String token = json.getString("access_token");
			// The token and both name parts are required; a missing key throws JSONException and
			// ends in the catch below.
			JSONObject athlete = json.getJSONObject("athlete");
			String firstName = athlete.getString("firstname");
			String lastName = athlete.getString("lastname");

			AccountModel am = new AccountModel();

			// The display name joins whichever parts are non-null, for example "Ann" and "Lee"
			// give "Ann Lee", and falls back to "Strava" when both are null.
			if(firstName == null && lastName == null){
				am.name = "Strava";
			}else if(firstName == null && lastName != null){
				am.name = lastName;
			}else if(firstName != null && lastName == null){
				am.name = firstName;
			}else{
				am.name = firstName+" "+lastName;
			}

			am.password = token;
			am.type = AccountModel.TYPE_STRAVA;

			PrefsModel prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

			long accountId = -1;
			DB database = DB.initialize(this);
			ArrayList<AccountModel> accounts = database.getAccounts();
			// Accounts are matched by type and the built name, so only the first Strava account
			// with this name gets the new token before the loop stops; accountId stays -1 when
			// none matches.
			for(int i = 0; i < accounts.size(); i++){
				AccountModel origAm = accounts.get(i);
				if(origAm.type == AccountModel.TYPE_STRAVA && origAm.name.equals(am.name)){
					accountId = origAm.id;
					origAm.password = token;
					DB.getWritable().update(DB.TABLE_ACCOUNTS, origAm.toDB(), DB.KEY_ACCOUNT_ID + " = ?", new String[]{Long.toString(accountId)});
					break;
				}
			}

			// Only a new account starts the activities download, with type 0; an existing account
			// keeps its data.
			if(accountId == -1) {
				accountId = database.addAccount(am);

				Intent intent = new Intent(this, StravaActivitiesListService.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("type", 0);
				startService(intent);
			}

			// Unlike the Garmin screen, the switch to non-metric units for a "USA" locale runs for
			// existing accounts as well as new ones.
			Locale current = getResources().getConfiguration().locale;
			if(current.getISO3Country().equals("USA")){
				prefs.metric = false;
				prefs.updateMetric(getApplicationContext());
			}

			Intent list = new Intent(this, ActivitiesActivity.class);

			list.putExtra("accountId", accountId);
			list.putExtra("type", AccountModel.TYPE_STRAVA);
			list.putExtra("prefs", prefs);
			startActivity(list);

			// Clearing the WebView cookies makes the next authorization start without the session
			// just used.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			Answers.getInstance().logLogin(new LoginEvent().putMethod("strava").putSuccess(true));
			finish();
		} catch (JSONException e) {
			Toast.makeText(this, R.string.error_couldntLogin, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
