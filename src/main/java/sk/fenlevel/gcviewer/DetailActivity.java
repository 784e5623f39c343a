/*
 * Shows the detail screen for one activity. The base class loads the activity and its track and
 * calls back onActivityLoaded and onTrackLoaded, which pass the result to the fragment at
 * R.id.detail_fr; the loaded model is kept in am and served to fragments through getActivity.
 * While the screen is resumed, a broadcast receiver for "activityReload" restarts it with the same
 * prefs, activity id and account type. In the pro build a UiLifecycleHelper follows the Facebook
 * session and dialogs, and share opens a session and posts an Open Graph course built from the
 * activity's stats and track. In the non-pro build a banner ad is shown instead, and share offers
 * the upgrade dialog.
 */
package sk.fenlevel.gcviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.components.BaseDetailFragmentActivity;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.IShareListener;
import sk.fenlevel.gcviewer.fragments.ActivityDetailFragment;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.views.LineGraph;

public class DetailActivity extends BaseDetailFragmentActivity implements IActivityProvider, IShareListener, Session.StatusCallback {

	private boolean friendActivity;

	private UiLifecycleHelper uiHelper;
	private ActivityModel am;


	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false when the extra is absent; the flag goes to the fragment together with
		// the loaded activity.
		this.friendActivity = getIntent().getExtras().getBoolean("friendActivity", false);		

		setContentView(R.layout.activity_detail);

        if (!Config.PRO) {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(Config.getRequest());
        } else {
        	mAdView = (AdView) findViewById(R.id.adView);
        	mAdView.setVisibility(View.GONE);
        	mAdView = null;
        }

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// uiHelper exists only in the pro build, so every call forwarded to it below checks it for
		// null first.
		if (Config.PRO) {
			uiHelper = new UiLifecycleHelper(this, this);
			uiHelper.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}

		if (mAdView != null) {
			mAdView.destroy();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// Registered in onResume and unregistered in onPause, so reload broadcasts arrive only
		// while the screen is in the foreground; the two calls must stay paired, or
		// unregisterReceiver throws.
		registerReceiver(receiver, new IntentFilter("activityReload"));				

		if (uiHelper != null) {
			uiHelper.onResume();
		}

        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
	}


	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		if (uiHelper != null) {
			uiHelper.onPause();
		}

        if (mAdView != null) {
        	mAdView.pause();
        }
    	
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// Only type 1 broadcasts that are not marked remote cause a reload. The screen starts
			// a new copy of itself with the current prefs, id and account type, sets the list's
			// static refresh flag, and then finishes this instance.
			if (type == 1) {
				boolean remote = intent.getExtras().getBoolean("remote", false);
				if (!remote) {
					Intent it = new Intent(DetailActivity.this, DetailActivity.class);
					it.putExtra("prefs", prefs);
					it.putExtra("_id", activityId);
					it.putExtra("type", accountType);
					startActivity(it);
					AllActivitiesFragment.refresh = true;
					DetailActivity.this.finish();
				}
			}
		}
	};

	@Override
	protected void onActivityLoaded(final ActivityModel am) {
		this.am = am;
		// A null model means loading failed: the user sees a toast and the screen closes without
		// touching the fragment.
		if (am == null) {
			Toast.makeText(this, "There was problem with loading your activity, please try again", Toast.LENGTH_LONG).show();
			finish();
		} else {
			ActivityDetailFragment adf = (ActivityDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fr);
			adf.onActivityLoaded(am, friendActivity);
		}
	}

	@Override
	public ActivityModel getActivity() {
		return am;
	}

	@Override
	public void setActivity(ActivityModel main) {
		//doesn't do anything
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onTrackLoaded(ActivityModel am) {
		// The track can arrive after finish was called, for example after a failed load or a
		// reload, and in that case the fragment is left alone.
		if (isFinishing()) return;
		ActivityDetailFragment adf = (ActivityDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fr);
		adf.onTrackLoaded();
	}

	@Override
	public void share() {
		if (!Config.PRO) {
			Config.showGetProDialog(getSupportFragmentManager(), "fbShare");
		} else if (!isFBInstalled()) {
			Toast.makeText(this, R.string.no_facebook, Toast.LENGTH_LONG).show();
		} else {
			// The callback runs on each session state change, and the share goes ahead only once
			// the session is open, so a cancelled login does nothing.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						doShare();
					}
				}
			});
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		//NOOP
	}


	/**
	 * Relies on uiHelper, which is created only in the pro build that share checks before it gets
	 * here.
	 */
	protected void doShare() {

		OpenGraphObject course = OpenGraphObject.Factory.createForPost(null);
		course.setType("fitness.course");
		course.setTitle(am.name);
		course.setUrl("http://www.sample-app.example/redirect.php?activityId=" + am.id + "&type=" + accountType);


		ArrayList<String> descParts = new ArrayList<String>();

		// Double.MIN_VALUE marks a missing value, so each stat is added only when present.
		// Distance is divided by 1000 for km or by 1609.344 for miles; e.g. 5000 gives 5.0 km or
		// about 3.11 mi.
		if (am.distance != Double.MIN_VALUE) {
			course.getData().setProperty("distance:value", (float)(am.distance / (prefs.metric ? 1000f : 1609.344f)));
			course.getData().setProperty("distance:units", prefs.metric ? "km" : "mi");
			descParts.add(FormatUtils.toDistance(am.distance, prefs.metric));
		}

		if (am.duration != Double.MIN_VALUE) {
			course.getData().setProperty("duration:value", (float) am.duration);
			course.getData().setProperty("duration:units", "s");
			descParts.add(FormatUtils.toDuration(am.duration));
		}

		if (am.calories != Double.MIN_VALUE) {
			course.getData().setProperty("calories", (int) am.calories);
			descParts.add(FormatUtils.toCal(am.calories));
		}

		if (am.avgMovingSpeed != Double.MIN_VALUE) {

			if (!am.activityType.equals("running")) {
				// Speed is divided by 3.6 and, in imperial, multiplied by 3.28084; e.g. 18 gives 5
				// m/s, or about 16.4 ft/s. Running activities send pace instead of speed.
				course.getData().setProperty("speed:value", (float)(am.avgMovingSpeed / 3.6f * (prefs.metric ? 1 : 3.28084f)));
				course.getData().setProperty("speed:units", prefs.metric ? "m/s" : "ft/s");
			}

			if (!am.activityType.equals("swimming")) {
				descParts.add(FormatUtils.toSpeed(am.avgMovingSpeed, prefs.metric));
			}
		}
		if (am.avgActivePace != Double.MIN_VALUE) {

			if (am.activityType.equals("running")) {
				// Pace is multiplied by 60 and divided by 1000, then divided by 3.28084 in
				// imperial; e.g. a value of 5 gives 0.3 s/m, or about 0.091 s/ft.
				course.getData().setProperty("pace:value", (float)((am.avgActivePace * 60 / 1000f) / (prefs.metric ? 1 : 3.28084f)));
				course.getData().setProperty("pace:units", prefs.metric ? "s/m" : "s/ft");
			}

			if (am.activityType.equals("swimming")) {
				descParts.add(FormatUtils.toShortSwimPace(am.avgActivePace));
			} else {
				descParts.add(FormatUtils.toPace(am.avgActivePace, prefs.metric));
			}
		}

		course.setDescription(TextUtils.join(" | ", descParts));



		GraphObjectList gol  = GraphObject.Factory.createList(GraphObject.class);

		// Track points with a zero latitude or longitude are skipped; each remaining point is
		// wrapped as a location object holding latitude and longitude and added to the metrics
		// list.
		if (am.track2 != null) {

			double lats[] = am.track2.getByType(LineGraph.TYPE_LAT);
			double lons[] = am.track2.getByType(LineGraph.TYPE_LON);

			if (lats != null && lons != null) {
				for (int i = 0; i < lats.length; i++) {
					if (lats[i] != 0 && lons[i] != 0) {
						GraphObject location1 = GraphObject.Factory.create();
						location1.setProperty("latitude", (float) lats[i]); 
						location1.setProperty("longitude", (float) lons[i]); 
						GraphObject wrapper1 = GraphObject.Factory.create();
						wrapper1.setProperty("location", location1);
						gol.add(wrapper1);
					}
				}
			}

			course.getData().setProperty("metrics", gol);
		}

		OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
		action.setProperty("course", course);

		// Activity types not listed here fall back to the runs action.
		if (am.activityType.equals("running")) {
			action.setType("fitness.runs");
		} else if (am.activityType.equals("cycling")) {
			action.setType("fitness.bikes");
		} else if (am.activityType.equals("walking")) {
			action.setType("fitness.walks");
		} else if (am.activityType.equals("swimming")) {
			action.setType(getString(R.string.app_namespace) + ":swim");
		} else {
			action.setType("fitness.runs");
		}


		// When the installed app cannot present the Open Graph dialog, a toast is shown instead;
		// the pending call is handed to uiHelper, so its result comes back through
		// onActivityResult.
		if (FacebookDialog.canPresentOpenGraphActionDialog(this, FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {

			FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, "course").build();
			uiHelper.trackPendingDialogCall(shareDialog.present());

		} else {
			Toast.makeText(this, R.string.no_facebook, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when the package manager knows the Facebook app's package, and false when the
	 * lookup throws NameNotFoundException.
	 */
	private boolean isFBInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
