/*
 * Signs a user into Garmin with a typed username and password, records the account locally and
 * moves on. onLogin runs the login call on an IO thread and hands its boolean result back to the
 * main thread, where onLoginComplete or onLoginError updates the screen. A "loginProgress"
 * broadcast, received only between onResume and onPause, can drive the same two methods.
 * onLoginComplete either refreshes the password of existing Garmin accounts with the same name, or
 * inserts a new account and starts the services that download its data. It then either returns the
 * account id to a caller waiting for a result or opens the activities list.
 */
package sk.fenlevel.gcviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import java.util.ArrayList;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.di.DaggerUserComponent;
import sk.fenlevel.gcviewer.di.UserModule;
import sk.fenlevel.gcviewer.errors.UserNotLoggedInError;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.GarminColorRangeService;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.services.GarminFriendsListService;
import sk.fenlevel.gcviewer.services.GarminHealthListService;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;
import sk.fenlevel.gcviewer.services.GarminZonesListService;

public class LoginActivity extends AppCompatActivity {
	EditText username_et;
	EditText password_et;
	TextView error_tv;
	Button   login_btn;

	private String username;
	private String password;

	private PrefsModel prefs;

	private String defaultUsername = null;
	private String defaultPassword = null;

	/**
	 * Maps the broadcast "type" extra to an outcome: 0 completes the login with the "image" extra,
	 * 1 shows the login error, and any other value is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			if(type == 0){
				onLoginComplete(intent.getExtras().getString("image"));
			}else if(type == 1){
				onLoginError();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		username_et = (EditText) findViewById(R.id.username_et);
		password_et = (EditText) findViewById(R.id.password_et);
		error_tv = (TextView) findViewById(R.id.error_tv);
		login_btn = (Button) findViewById(R.id.login_btn);

		// Preset so that leaving the screen without a successful login reports a canceled result
		// to a caller that started it for a result.
		setResult(RESULT_CANCELED);

		prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

		if(getIntent().getExtras() != null){
			// With a "loggedIn" extra the form is skipped: the account is stored under the name
			// "web" with no image, and the screen completes at once.
			if(getIntent().getExtras().containsKey("loggedIn")) {
				username = "web";
				password = "web";
				onLoginComplete(null);
			}
		}
	}

	@Override
	protected void onResume(){
		// Registered here and unregistered in onPause, so broadcasts sent while the screen is
		// paused do not reach it.
		registerReceiver(receiver, new IntentFilter("loginProgress"));
		if(defaultUsername != null){
			username_et.setText(defaultUsername);
			username_et.setEnabled(false);
		}
		if(defaultPassword != null){
			password_et.setText(defaultPassword);
			password_et.setEnabled(false);
		}
		super.onResume();
	}

	@Override
	public void onPause(){
		unregisterReceiver(receiver);
		super.onPause();
	}

	public void onLogin(View v){
		setSupportProgressBarIndeterminateVisibility(true);
		login_btn.setEnabled(false);
		error_tv.setText("");

		// Trimmed values are kept in fields because the background login and onLoginComplete both
		// read them after this method returns.
		username = username_et.getText().toString().trim();
		password = password_et.getText().toString().trim();

		username_et.setEnabled(false);
		password_et.setEnabled(false);

		// Builds a fresh Garmin API object for this attempt through the user component, passing
		// the application and 0L to the user module.
		GarminConnectApi api = DaggerUserComponent.builder().appComponent(GCViewerApp.getInstance().getAppComponent())
                .userModule(new UserModule(GCViewerApp.getInstance(), 0L)).build().getGarminConnect();

		Observable.just(api)
				.map(gc -> {
					try {
						return gc.login(username, password);
					} catch (UserNotLoggedInError e) {
						// The checked login error is wrapped as an unchecked one so it can leave
						// the map step and reach the error callback below, which handles it like a
						// false result.
						throw Exceptions.propagate(e);
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(success -> {
					// Handle on main thread
					if (success) {
						// The image is read from the same API object after a successful login and
						// is saved only on a newly added account.
						onLoginComplete(api.getImage());
					} else {
						onLoginError();
					}
				}, e -> {
					e.printStackTrace();
					onLoginError();
				});
	}

	protected void onLoginError(){
		setSupportProgressBarIndeterminateVisibility(false);
		Answers.getInstance().logLogin(new LoginEvent().putMethod("garmin").putSuccess(false));

		// A prefilled username stays locked, while the password field and button are re-enabled
		// for another try.
		if(defaultUsername == null){
			username_et.setEnabled(true);
		}
		password_et.setEnabled(true);
		login_btn.setEnabled(true);
		error_tv.setText(R.string.error_couldntLogin);
	}

	protected void onLoginComplete(String image){
		setSupportProgressBarIndeterminateVisibility(false);

		DB database = DB.initialize(getApplicationContext());
		ArrayList<AccountModel> accounts = database.getAccounts();
		long id = -1;
		boolean alreadyExists = false;
		// There is no break, so every stored Garmin account with this name gets the new password
		// and id ends up as the last match; with one match of id 7, id becomes 7 and no services
		// start.
		for(int i = 0; i < accounts.size(); i++){
			AccountModel am = accounts.get(i);
			if(am.name.equals(username) && am.type == AccountModel.TYPE_GARMIN){
				alreadyExists = true;
				id = am.id;
				am.password = password;
				DB.getWritable().update(DB.TABLE_ACCOUNTS, am.toDB(), DB.KEY_ACCOUNT_ID + " = ?", new String[]{Long.toString(id)});
			}
		}

		if(!alreadyExists){
			// The success event and the switch to non-metric units for a locale whose country is
			// "USA" happen only for a newly added account.
			Answers.getInstance().logLogin(new LoginEvent().putMethod("garmin").putSuccess(true));
			Locale current = getResources().getConfiguration().locale;
			if(current.getISO3Country().equals("USA")){
				prefs.metric = false;
				prefs.updateMetric(getApplicationContext());
			}

			AccountModel am = new AccountModel();
			am.name = username;
			am.password = password;
			am.type = AccountModel.TYPE_GARMIN;
			am.image = image;
			id = database.addAccount(am);

			// Each service receives the new row id as "accountId"; the activities service also
			// gets TYPE_FULL.
			Intent friendsIntent = new Intent(this, GarminFriendsListService.class);
			friendsIntent.putExtra("accountId", id);
			startService(friendsIntent);

			Intent rangeIntent = new Intent(this, GarminColorRangeService.class);
			rangeIntent.putExtra("accountId", id);
			startService(rangeIntent);

			Intent zoneIntent = new Intent(this, GarminZonesListService.class);
			zoneIntent.putExtra("accountId", id);
			startService(zoneIntent);

			Intent loadActivitiesIntent = new Intent(this, GarminActivitiesListService.class);
			loadActivitiesIntent.putExtra("type", GarminActivitiesListService.TYPE_FULL);
			loadActivitiesIntent.putExtra("accountId", id);
			startService(loadActivitiesIntent);

			Intent healthIntent = new Intent(this, GarminHealthListService.class);
			healthIntent.putExtra("accountId", id);
			startService(healthIntent);

			Intent trainingsIntent = new Intent(this, GarminTrainingListService.class);
			trainingsIntent.putExtra("accountId", id);
			startService(trainingsIntent);
		}

		// A "requestCode" extra marks a caller waiting for a result, which receives the account id
		// as "_id"; otherwise the activities list opens for this Garmin account.
		if(getIntent().getExtras().containsKey("requestCode")){
			Intent i = new Intent();
			i.putExtra("_id", id);
			setResult(RESULT_OK, i);
		}else{
			Intent intent = new Intent(this, ActivitiesActivity.class);
			intent.putExtra("prefs", prefs);
			intent.putExtra("type", AccountModel.TYPE_GARMIN);
			intent.putExtra("accountId", id);
			startActivity(intent);
		}
		finish();
	}

}
