/*
 * Adds a SportTracks account through an OAuth authorization page shown in a WebView. When the page
 * redirects to the app's own address, the authorization code from that redirect is posted to a
 * backend. processAuth turns the JSON reply into a stored account that keeps the access token. It
 * then starts the health and activity download services, opens the activities list and clears the
 * WebView cookies. A failed request or an unreadable reply shows a toast and closes the screen.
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

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksHealthListService;

public class LoginSporttracksActivity extends AppCompatActivity {
	public static final int INTENT_TYPE_PROGRESS = 0;
	public static final int INTENT_TYPE_COMPLETE = 1;
	public static final int INTENT_TYPE_START = 2;
	public static final int INTENT_TYPE_ERROR = 3;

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

				// Pages of the authorization flow match this branch, which leaves overriding
				// false, so the WebView loads them itself.
				if(url.startsWith("https://api.sporttracks.mobi/oauth2/authorize")){

				}else if(url.startsWith("http://sk.fenlevel.gcviewer")){
					setContentView(R.layout.activity_login_strava);

					AsyncHttpClient ahc = new AsyncHttpClient();
					RequestParams rp = new RequestParams();
					String code = uri.getQueryParameter("code");

					rp.add("code", code);

					ahc.post("https://www.backend.example/sporttracks_authorize.php", rp, new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseBody) {
							processAuth(responseBody);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
							Log.d("fail", "ure");
							Toast.makeText(LoginSporttracksActivity.this, R.string.error_couldntLogin, Toast.LENGTH_LONG).show();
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
		wv.loadUrl("https://api.sporttracks.mobi/oauth2/authorize?client_id=YOUR_SPORTTRACKS_CLIENT_ID&response_type=code&redirect_uri=http://sk.fenlevel.gcviewer&state=1");
	}

	private void processAuth(String responseBody) {
		try{
			JSONObject json = new JSONObject(responseBody);
			// getString throws JSONException when "access_token" is missing, which lands in the
			// catch below.
			String token = json.getString("access_token");

			DB database = DB.initialize(getApplicationContext());
			// The token goes into the password field under the fixed name "SportTracks"; every
			// successful login adds a new row, with no check for an existing one.
			AccountModel am = new AccountModel();
			am.type = AccountModel.TYPE_SPORTTRACKS;
			am.name = "SportTracks";
			am.password = token;

			long accountId = database.addAccount(am);

			// Prefs arrive as a serialized extra and, for a locale whose country is "USA", are
			// switched to non-metric units before being passed to the activities list.
			PrefsModel prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

			Locale current = getResources().getConfiguration().locale;
			if(current.getISO3Country().equals("USA")){
				prefs.metric = false;
				prefs.updateMetric(getApplicationContext());
			}

			Intent healthIntent = new Intent(this, SporttracksHealthListService.class);
			healthIntent.putExtra("accountId", accountId);
			startService(healthIntent);

			Intent intent = new Intent(this, SporttracksActivitiesListService.class);
			intent.putExtra("accountId", accountId);
			startService(intent);

			Intent list = new Intent(this, ActivitiesActivity.class);
			list.putExtra("accountId", accountId);
			list.putExtra("type", AccountModel.TYPE_SPORTTRACKS);
			list.putExtra("prefs", prefs);
			startActivity(list);

			// Clearing the WebView cookies means the next authorization page opens without the
			// session just used.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			Answers.getInstance().logLogin(new LoginEvent().putMethod("sporttracks").putSuccess(true));
			finish();
		} catch (JSONException e) {
			Toast.makeText(this, R.string.error_couldntLogin, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
