/*
 * Hosts a friend's activity list and holds the account id, the prefs, and the friend's handle and
 * display name, which its fragments read through the provider interfaces. The values come from the
 * intent on first creation and from the saved bundle after recreation, and onSaveInstanceState
 * writes the same four keys back. The account type is always the Garmin type.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IFriendProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class FriendActivitiesActivity extends BaseFragmentActivity implements IAccountProvider, IPrefsProvider, IFriendProvider {
	
	private long accountId;
	private PrefsModel prefs;

	private String handle;

	private String name;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		if (savedInstance == null) {
			this.accountId = getIntent().getExtras().getLong("accountId");
			this.prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");
			this.handle = getIntent().getExtras().getString("handle");
			this.name = getIntent().getExtras().getString("name");
		} else {
			this.accountId = savedInstance.getLong("accountId");
			this.prefs = (PrefsModel) savedInstance.getSerializable("prefs");
			this.handle = savedInstance.getString("handle");
			this.name = savedInstance.getString("name");
		}
		
		// Prefs can be missing from both the intent and the saved bundle, and in that case they
		// are built from the default shared preferences.
		if (prefs == null) 
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));
		
		setContentView(R.layout.activity_friend_activities);
		// The friend's name becomes the action bar title.
		getSupportActionBar().setTitle(name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("accountId", this.accountId);
		outState.putSerializable("prefs", this.prefs);
		outState.putString("handle", this.handle);
		outState.putString("name", this.name);
	}

	@Override
	public PrefsModel getPrefs() {
		return prefs;
	}

	@Override
	public long getAccountId() {
		return accountId;
	}

	@Override
	public String getFriendHandle() {
		return handle;
	}

	@Override
	public int getAccountType() {
		return AccountModel.TYPE_GARMIN;
	}

}
