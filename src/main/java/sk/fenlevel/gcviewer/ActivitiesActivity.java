/*
 * Hosts the main browsing screen for one account. It has a navigation drawer and a pager of
 * fragment pages that MainPagerAdapter stacks. On first creation the account id, account type and
 * PrefsModel come from the launching intent, and after recreation they come from saved state.
 * onSaveInstanceState writes those same keys plus the list of page types, and onCreate replays
 * that list through onListChange to rebuild the stack. A drawer click goes through onItemClick
 * into onListChange, which either pushes a page or starts another activity; the back key and
 * goBack pop a page and then re-sync the drawer highlight.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.ColorfulBadgeable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.adapters.DrawerArrayAdapter;
import sk.fenlevel.gcviewer.adapters.MainPagerAdapter;
import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPagerActivity;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.fragments.AllActivitiesFragment;
import sk.fenlevel.gcviewer.fragments.CalendarMonthFragment;
import sk.fenlevel.gcviewer.fragments.CalendarYearFragment;
import sk.fenlevel.gcviewer.fragments.CategoriesFragment;
import sk.fenlevel.gcviewer.fragments.CoursesFragment;
import sk.fenlevel.gcviewer.fragments.GoalsListFragment;
import sk.fenlevel.gcviewer.fragments.HealthAddFragment;
import sk.fenlevel.gcviewer.fragments.HealthListFragment;
import sk.fenlevel.gcviewer.fragments.TrainingsListFragment;
import sk.fenlevel.gcviewer.fragments.WorkoutDetailFragment;
import sk.fenlevel.gcviewer.fragments.WorkoutsListFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.views.LockableViewPager;

public class ActivitiesActivity extends BaseFragmentActivity implements IAccountProvider, IPagerActivity, IPrefsProvider, Drawer.OnDrawerItemClickListener {

    /**
     * Action codes serve as drawer item identifiers and as the page types handed to the pager
     * adapter. That is why onItemClick can pass a clicked item's identifier straight to
     * onListChange, and why getCurrentType can be fed back into setSelection, so every value must
     * stay distinct.
     */
    public static final int ACTION_ALL_ACTIVITIES = 0;
    public static final int ACTION_CATEGORIES = 1;
    public static final int ACTION_COURSES = 2;
    public static final int ACTION_HEALTH = 3;
    public static final int ACTION_ACTIVE_GOALS = 4;
    public static final int ACTION_PAST_GOALS = 5;
    public static final int ACTION_STATS = 6;
    public static final int ACTION_CALENDAR_YEAR = 7;
    public static final int ACTION_CALENDAR_MONTH = 8;
    public static final int ACTION_HEALTH_DETAIL = 9;
    public static final int ACTION_SETTINGS = 10;
    public static final int ACTION_HEALTH_ADD = 11;
    public static final int ACTION_WORKOUTS = 12;
    public static final int ACTION_WORKOUT_DETAIL = 13;
    public static final int ACTION_TRAININGS = 14;
    public static final int ACTION_FRIENDS = 15;

    /**
     * Negative identifiers mark the expandable drawer headers, and onListChange has no case for
     * them, so clicking a header only opens or closes its sub-items.
     */
    public static final int ACTION_GOALS_EXPAND = -2;
    public static final int ACTION_CALENDAR_EXPAND = -1;


    private DrawerArrayAdapter drawerArrayAdapter;

    private Toolbar mToolbar;
    private Drawer mDrawer;

    private int accountType;

    private PrefsModel prefs;

    private SharedPreferences sharedPrefs;

    private MainPagerAdapter mainPagerAdapter;

    private LockableViewPager main_vp;

    private boolean goalsExpanded = false;
    private boolean calendarExpanded = false;

    private long accountId;

    private ActivityModel activityModel;

    /**
     * On any key change this rebuilds prefs from shared preferences, replacing the PrefsModel that
     * came from the intent or the saved state; getPrefs returns the new object from then on.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            prefs = PrefsModel.fromSharedPrefs(sharedPreferences);
        }
    };

    /**
     * Ad
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the launching intent must carry extras holding accountId, type and
        // prefs, because getExtras() is dereferenced without a null check.
        if (savedInstanceState == null) {
            accountId = getIntent().getExtras().getLong("accountId");
            accountType = getIntent().getExtras().getInt("type");
            prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");
        }
        else {
            // After recreation these values come from the keys that onSaveInstanceState wrote, not
            // from the intent.
            accountType = savedInstanceState.getInt("type");
            accountId = savedInstanceState.getLong("accountId");
            prefs = (PrefsModel) savedInstanceState.getSerializable("prefs");
        }

        setContentView(R.layout.activity_activities);

        // Without PRO the banner loads the request built by Config. With PRO the view is hidden
        // and the field is set to null, so onResume, onPause and onDestroy skip the ad calls.
        if (!Config.PRO) {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(Config.getRequest());
        }
        else {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
            mAdView = null;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        main_vp = (LockableViewPager) findViewById(R.id.main_vp);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), main_vp);
        main_vp.setAdapter(mainPagerAdapter);
        // Replays each saved page type in its saved order, rebuilding the same stack: for example,
        // [0, 3, 11] gives all activities, then the health list, then health add. A type with no
        // case in onListChange adds nothing, and PRO-gated types go through the same PRO check
        // again.
        if (savedInstanceState != null) {
            ArrayList<Integer> types = savedInstanceState.getIntegerArrayList("fragments");
            for (int i = 0; i < types.size(); i++) {
                onListChange(types.get(i));
            }
        }
        else
            onListChange(ACTION_ALL_ACTIVITIES);

        // updateList runs after the pager and toolbar exist, because the drawer builder uses
        // mToolbar and the back-stack listener reads mainPagerAdapter.
        updateList();

        // Assigned here because onResume and onDestroy register and unregister prefsListener on
        // it, and onResume always follows onCreate.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         * Training passed in the intent, opened once (not again when the screen is recreated)
         */
        if (savedInstanceState == null && getIntent().getExtras().containsKey("trainingId")) {
            // Forwards the training under the "_id" key, together with this account's id and
            // prefs.
            Intent intent = new Intent(this, TrainingDetailActivity.class);
            intent.putExtra("_id", getIntent().getExtras().getLong("trainingId"));
            intent.putExtra("accountId", accountId);
            intent.putExtra("prefs", prefs);
            startActivity(intent);
        }
    }

    /**
     * Builds the drawer, with items that depend on account type. Every account gets all
     * activities, categories, courses, stats, calendar and settings. Garmin and SportTracks
     * accounts also get health, and only Garmin accounts get friends, goals, training plans and
     * workouts.
     */
    private void updateList() {
        int proColor = getResources().getColor(R.color.colorRed);
        BadgeStyle proStyle = new BadgeStyle(proColor, proColor);

        DrawerBuilder builder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                ;
        builder.withTranslucentStatusBar(false);

        builder.addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.drawer_allActivities).withIdentifier(ACTION_ALL_ACTIVITIES).withIcon(R.drawable.ic_activities),
                new PrimaryDrawerItem().withName(R.string.drawer_categories).withIdentifier(ACTION_CATEGORIES).withIcon(R.drawable.ic_categories),
                new PrimaryDrawerItem().withName(R.string.drawer_courses).withIdentifier(ACTION_COURSES).withIcon(R.drawable.ic_courses)
        );


        // Health is listed only for Garmin and SportTracks accounts, and it carries the pro badge
        // in non-PRO builds.
        if (accountType == AccountModel.TYPE_GARMIN || accountType == AccountModel.TYPE_SPORTTRACKS) {
            builder.addDrawerItems(
                    (PrimaryDrawerItem) addBadge(new PrimaryDrawerItem().withName(R.string.drawer_health).withIdentifier(ACTION_HEALTH).withIcon(R.drawable.ic_health), proStyle)
            );
        }

        // Stats, friends, settings and the two expandable headers are not selectable, because they
        // start another activity or only expand. This keeps the highlight on the page the pager is
        // actually showing.
        builder.addDrawerItems(
                new PrimaryDrawerItem().withSelectable(false).withName(R.string.drawer_stats).withIdentifier(ACTION_STATS).withIcon(R.drawable.ic_stats)
        );

        if (accountType == AccountModel.TYPE_GARMIN)
            builder.addDrawerItems(
                    (PrimaryDrawerItem) addBadge(new PrimaryDrawerItem().withSelectable(false).withName(R.string.drawer_friends).withIdentifier(ACTION_FRIENDS).withIcon(R.drawable.ic_friends), proStyle)
            );

        builder.addDrawerItems(
                new ExpandableDrawerItem().withSelectable(false).withName(R.string.drawer_calendar).withIdentifier(ACTION_CALENDAR_EXPAND).withIcon(R.drawable.ic_calendar).withSubItems(
                        (SecondaryDrawerItem) addBadge2(new SecondaryDrawerItem().withName(R.string.drawer_calendarByYear).withIdentifier(ACTION_CALENDAR_YEAR), proStyle),
                        new SecondaryDrawerItem().withName(R.string.drawer_calendarByMonth).withIdentifier(ACTION_CALENDAR_MONTH)
                )
        );

        if (accountType == AccountModel.TYPE_GARMIN) {
            builder.addDrawerItems(
                    new ExpandableDrawerItem().withSelectable(false).withName(R.string.drawer_goals).withIdentifier(ACTION_GOALS_EXPAND).withIcon(R.drawable.ic_goals).withSubItems(
                            (SecondaryDrawerItem) addBadge2(new SecondaryDrawerItem().withName(R.string.drawer_goalsActive).withIdentifier(ACTION_ACTIVE_GOALS), proStyle),
                            new SecondaryDrawerItem().withName(R.string.drawer_goalsPast).withIdentifier(ACTION_PAST_GOALS)
                    ),

                    (PrimaryDrawerItem) addBadge(new PrimaryDrawerItem().withName(R.string.drawer_trainingPlans).withIdentifier(ACTION_TRAININGS).withIcon(R.drawable.ic_lap_distance), proStyle),
                    (PrimaryDrawerItem) addBadge(new PrimaryDrawerItem().withName(R.string.drawer_workouts).withIdentifier(ACTION_WORKOUTS).withIcon(R.drawable.ic_training_plans), proStyle)
            );
        }

        builder.addDrawerItems(
                new PrimaryDrawerItem().withSelectable(false).withName(R.string.drawer_settings).withIdentifier(ACTION_SETTINGS).withIcon(R.drawable.ic_settings)
        );

        builder.withOnDrawerItemClickListener(this);
        builder.withCloseOnClick(true);

        // The lambda reads mDrawer when it fires, not now, so it works even though mDrawer is only
        // assigned by build() below. Passing false to setSelection moves the highlight without
        // firing the click listener, so onListChange does not push another page.
        getFragmentManager().addOnBackStackChangedListener(() -> mDrawer.setSelection(mainPagerAdapter.getCurrentType(), false));

        mDrawer = builder.build();

    }

    /**
     * Adds the red "pro" badge only in non-PRO builds; in PRO builds the item is returned
     * unchanged. There is a separate method for secondary items (addBadge2) because the generic
     * type differs.
     */
    private ColorfulBadgeable<PrimaryDrawerItem> addBadge(ColorfulBadgeable<PrimaryDrawerItem> item, BadgeStyle proStyle) {
        return !Config.PRO ? item.withBadge(R.string.pro).withBadgeStyle(proStyle) : item;
    }

    private ColorfulBadgeable<SecondaryDrawerItem> addBadge2(ColorfulBadgeable<SecondaryDrawerItem> item, BadgeStyle proStyle) {
        return !Config.PRO ? item.withBadge(R.string.pro).withBadgeStyle(proStyle) : item;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops a pager page and re-syncs the drawer highlight whenever the pager is past the
        // root page. On the root page, or for any other key, the default handling runs. Returning
        // true marks the back press as consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mainPagerAdapter.getCurrentItem() != 0) {
                mainPagerAdapter.onBack();
                mDrawer.setSelection(mainPagerAdapter.getCurrentType(), false);
            }
            else {
                return super.onKeyDown(keyCode, event);
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastSelection", mainPagerAdapter.getLastType());
        // onCreate replays this list of page types to rebuild the stack. The prefs, accountId and
        // type keys mirror the ones read from the intent on first creation.
        outState.putIntegerArrayList("fragments", mainPagerAdapter.getTypes());
        outState.putSerializable("prefs", prefs);
        outState.putLong("accountId", accountId);
        outState.putInt("type", accountType);
    }

    /**
     * Maps an action code either to a pushed pager page or to another activity (stats, settings,
     * friends). Calendar by year and active goals show the get-PRO dialog instead when Config.PRO
     * is false. Codes with no case, such as the negative header ids, do nothing.
     */
    protected void onListChange(int type) {
        Intent intent;
        switch (type) {
            case ACTION_ALL_ACTIVITIES:
                addFragment(new AllActivitiesFragment(), ACTION_ALL_ACTIVITIES);
                break;

            case ACTION_CATEGORIES:
                addFragment(new CategoriesFragment(), ACTION_CATEGORIES);
                break;

            case ACTION_COURSES:
                addFragment(new CoursesFragment(), ACTION_COURSES);
                break;

            case ACTION_HEALTH:
                addFragment(new HealthListFragment(), ACTION_HEALTH);
                break;

            case ACTION_ACTIVE_GOALS:
                if (!Config.PRO)
                    Config.showGetProDialog(getSupportFragmentManager(), "goalsActive");
                else
                    showGoals("active");
                break;

            case ACTION_PAST_GOALS:
                // Past goals have no PRO check, unlike active goals.
                showGoals("past");
                break;

            case ACTION_STATS:
                intent = new Intent(this, StatsActivity.class);
                // StatsActivity gets the account id twice: as a plain extra and as a parameter
                // inside the QueryModel. The fromNavigation flag is set as well.
                QueryModel qm = new QueryModel()
                        .addParam("accountId", accountId);
                intent.putExtra("accountId", accountId);
                intent.putExtra("query", qm);
                intent.putExtra("fromNavigation", true);
                intent.putExtra("prefs", prefs);
                startActivity(intent);
                break;

            case ACTION_CALENDAR_YEAR:
                if (!Config.PRO)
                    Config.showGetProDialog(getSupportFragmentManager(), "calendarYear");
                else
                    addFragment(new CalendarYearFragment(), ACTION_CALENDAR_YEAR);
                break;

            case ACTION_CALENDAR_MONTH:
                addFragment(new CalendarMonthFragment(), ACTION_CALENDAR_MONTH);
                break;

            case ACTION_SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case ACTION_HEALTH_ADD:
                addFragment(new HealthAddFragment(), ACTION_HEALTH_ADD);
                break;

            case ACTION_WORKOUTS:
                addFragment(new WorkoutsListFragment(), ACTION_WORKOUTS);
                break;

            case ACTION_WORKOUT_DETAIL:
                addFragment(new WorkoutDetailFragment(), ACTION_WORKOUT_DETAIL);
                break;

            case ACTION_TRAININGS:
                addFragment(new TrainingsListFragment(), ACTION_TRAININGS);
                break;

            case ACTION_FRIENDS:
                intent = new Intent(this, FriendsActivity.class);
                intent.putExtra("accountId", accountId);
                intent.putExtra("prefs", prefs);
                startActivity(intent);
                break;
        }
    }

    /**
     * Passes the goal kind to GoalsListFragment through its arguments. Any string other than
     * "active" is pushed as ACTION_PAST_GOALS, so "active" gives type 4 and "past" gives type 5.
     */
    private void showGoals(String type) {
        GoalsListFragment fragment = new GoalsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        addFragment(fragment, type.equals("active") ? ACTION_ACTIVE_GOALS : ACTION_PAST_GOALS);
    }

    @Override
    public void onResume() {
        // Registered on every resume and unregistered only in onDestroy, so prefs keep updating
        // while this screen is paused behind another activity, such as settings.
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume.
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    public long getAccountId() {
        // Logs every lookup with a timestamp before returning the id.
        Log.d("account", System.currentTimeMillis() + " " + accountId + " account prefs");
        return accountId;
    }

    @Override
    public void addFragment(BaseSherlockFragment fragment, int type) {
        mainPagerAdapter.addFragment(fragment, false, type, false);
    }

    @Override
    public void addFragment(BaseSherlockFragment fragment, boolean skipDelay, int type) {
        mainPagerAdapter.addFragment(fragment, skipDelay, type, false);
    }

    public void addFragment(BaseSherlockFragment fragment, boolean skipDelay, int type, boolean forcedAdd) {
        mainPagerAdapter.addFragment(fragment, skipDelay, type, forcedAdd);
    }

    @Override
    public void goBack() {
        // Pops the top page unconditionally, unlike onKeyDown, which checks that the pager is past
        // the root page first.
        mainPagerAdapter.onBack();
        mDrawer.setSelection(mainPagerAdapter.getCurrentType(), false);
    }

    /**
     * Passing true turns swiping between pages off, and passing false turns it back on.
     */
    public void setLocked(boolean state) {
        main_vp.setPagingEnabled(!state);
    }

    @Override
    public PrefsModel getPrefs() {
        return prefs;
    }

    @Override
    public int getAccountType() {
        return accountType;
    }


    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        onListChange((int) drawerItem.getIdentifier());
        return false;
    }
}
