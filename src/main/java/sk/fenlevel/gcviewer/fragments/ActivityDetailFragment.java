/*
 * Shows one loaded workout activity as a set of swipeable pages and builds an action bar whose
 * items depend on the selected page, what has loaded, and the account type. The host calls
 * onActivityLoaded with the model, which builds the pager and may start fetching comments and
 * likes. It later calls onTrackLoaded, which adds the track pages, finds the graphs and segments
 * page indices, and looks up a SportTracks account. Menu actions write edits to the local database
 * first and then push them to the remote service on AsyncTasks. selectedPage, graphsPage,
 * segmentsPage, locked and comms are shared state, and every menu rebuild reads them.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.MapActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.ActivityDetailPageAdapter;
import sk.fenlevel.gcviewer.adapters.CategoriesArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseDetailFragmentActivity;
import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.TrackLoadTask;
import sk.fenlevel.gcviewer.components.UploadToSportTracksTask;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CommentModel;
import sk.fenlevel.gcviewer.services.BaseSporttracksService;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.utils.ServiceHelper;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.LineGraph;
import sk.fenlevel.gcviewer.views.LockableViewPager;

/**
 * Owns the pager of child pages and uses the child fragment manager to reach graphs, laps and
 * segments fragments when a menu action must reach them.
 */
public class ActivityDetailFragment extends BaseSherlockFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Comments fetched by CommentsTask. It stays null until updateComments runs, and a non-null
	 * value is what adds the comments menu item.
	 */
	private ArrayList<CommentModel> comments;
	private String ownerName;
	/**
	 * When true, the refresh, delete, upload and edit items are left out of the menu.
	 */
	private boolean friendActivity;
	/**
	 * Read from the host in onActivityCreated and compared with AccountModel.TYPE_GARMIN and
	 * TYPE_SPORTTRACKS to decide which menu items and services apply.
	 */
	private int accountType;
	/**
	 * Used both as menu item ids in onCreateOptionsMenu and as switch keys in
	 * onOptionsItemSelected, so each value must stay distinct.
	 */
	private static final int MENU_LOCK = 0, MENU_MAP = 1, MENU_REFRESH = 2, MENU_DELETE = 3, MENU_GRAPHS = 4, MENU_LAP_DISTANCE = 5;
	private static final int MENU_COMMENTS = 6, MENU_LIKES = 7, MENU_X_TYPE = 8, MENU_MODIFY = 9, MENU_MODIFY_CATEGORY = 10, MENU_LAP_GROUPING = 11;
	private static final int MENU_MODIFY_EVENT_TYPE = 12, MENU_UPLOAD = 13, MENU_LOCK_SEGMENTS = 14;
	private TrackLoadTask tlt;
	private ActivityModel am;
	private boolean hasSportTracksAccount;
	/**
	 * One flag shared by the graphs lock and the segments lock. Toggling either one flips the same
	 * value, and the lock icon on both pages is drawn from it.
	 */
	private boolean locked = false;
	private LockableViewPager pager;
	/**
	 * Integer.MIN_VALUE means the page index is not known yet. onTrackLoaded sets the real values,
	 * so the graph and segment menu items cannot appear before the track has loaded. selectedPage
	 * is restored from saved state.
	 */
	private int selectedPage = 0, graphsPage = Integer.MIN_VALUE, segmentsPage = Integer.MIN_VALUE;
	private ActivityDetailPageAdapter adapter;
	/**
	 * Count of outstanding loads. It starts at 1 for the track, rises by one when CommentsTask is
	 * started, and falls in onTrackLoaded and updateComments.
	 */
	private int loading = 1, currentPage = 0;
	private View view;
	/**
	 * Static flag set from outside. refreshMenu reads it once and then clears it.
	 */
	public static boolean refresh = false;
	/**
	 * Checkbox state for the graph type dialog, in the same index order as its options array. It
	 * is copied into prefs only when OK is pressed.
	 */
	private boolean[] itemsCheckeds;
	private SwipeRefreshLayout mPtrLayout;
	/**
	 * Kept so the previous badge bitmap can be recycled when the menu is rebuilt and a new one is
	 * drawn.
	 */
	private Bitmap likesIcon;
	/**
	 * Parsed comments response. CommentsTask assigns it on its background thread, and a non-null
	 * value enables the likes item.
	 */
	private CommentModel.CommentsRoot comms;
	/**
	 * SportTracks account read from the database in onTrackLoaded. Its password field is used as
	 * the upload token.
	 */
	private AccountModel stAcc;
	private Bitmap commentsIcon;

	
	/**
	 * Registering for the options menu here makes the framework call onCreateOptionsMenu every
	 * time the menu is invalidated.
	 */
	public ActivityDetailFragment() {
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement IAccountProvider, or this cast throws.
		accountType = ((IAccountProvider)getActivity()).getAccountType();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The page index is restored so that onTrackLoaded's setCurrentItem brings the user back
		// to the same tab after recreation.
		if (savedInstanceState != null) {
			selectedPage = savedInstanceState.getInt("selectedPage", 0);
		}
		view = inflater.inflate(R.layout.fragment_activity_detail, container, false);
		// The view stays hidden until fillView runs with a loaded activity.
		view.setVisibility(View.INVISIBLE);
		
		// PTR - pull down to refresh
		 mPtrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		 // The refresh spinner is controlled directly: onActivityLoaded turns it on, and
		 // onTrackLoaded turns it off and disables pulling.
		 mPtrLayout.setOnRefreshListener(this);
		 
		 
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateView.
		outState.putInt("selectedPage", selectedPage);
	}
	
	/**
	 * Only updates the flag and rebuilds the menu so the lock icon matches. Unlike the MENU_LOCK
	 * case, it does not change pager paging.
	 */
	public void setLocked(boolean state) {
		this.locked = state;
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Runs again on every supportInvalidateOptionsMenu, so each condition below is checked anew
	 * against the current page and loaded state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Likes and comments appear only on the first page once comms exists. The likes title
		// lists the users who liked the activity, for example "a, b", or "Likes" when that list is
		// null.
		if (comms != null && selectedPage == 0) {
			menu.add(0, MENU_LIKES, 0, comms.usersLiked == null ? "Likes" : TextUtils.join(", ", comms.usersLiked)).setIcon(getLikesBitmap()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (comments != null) {
				menu.add(0, MENU_COMMENTS, 0, R.string.menu_compare).setIcon(getCommentsBitmap()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		// The graph items appear only when the graphs page index is known and that page is
		// selected.
		if (graphsPage!=Integer.MIN_VALUE && selectedPage==graphsPage) {
			menu.add(0, MENU_LOCK, 0, R.string.menu_lock).setIcon(locked ? R.drawable.ic_lock : R.drawable.ic_unlock).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// The x-axis toggle and the graph type chooser are left out for swim activities.
			if (am != null && !am.isSwim) {
				MenuItem item = menu.add(0, MENU_X_TYPE, 0, "");
				if (prefs.xType==LineGraph.X_TYPE_TIME)
					item.setIcon(R.drawable.ic_graph_by_time);
				else
					item.setIcon(R.drawable.ic_graph_by_time);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add(0, MENU_GRAPHS, 0, R.string.menu_graphTypes).setIcon(R.drawable.ic_graph_type).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		if (segmentsPage!=Integer.MIN_VALUE && selectedPage==segmentsPage) {
			menu.add(0, MENU_LOCK_SEGMENTS, 0, R.string.menu_lock).setIcon(locked ? R.drawable.ic_lock : R.drawable.ic_unlock).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// The lap distance item appears on page 1, unless page 1 is the graphs or segments page.
		if (selectedPage == 1 && selectedPage != graphsPage && selectedPage != segmentsPage && am != null && !am.isSwim) {
			menu.add(0, MENU_LAP_DISTANCE, 0, R.string.settings_defaultLapDistance).setIcon(R.drawable.ic_lap_distance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
			
		
		// The map needs a track that exists and has finished loading.
		if (am != null && am.hasTrackLoaded && am.hasTrack) {
			menu.add(0, MENU_MAP, 0, R.string.menu_map).setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (am != null && !friendActivity) {
			menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_DELETE, 0, R.string.menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// Upload is offered only from a non-SportTracks account, and only once onTrackLoaded
			// has found a SportTracks account in the database.
			if (accountType!=AccountModel.TYPE_SPORTTRACKS && hasSportTracksAccount) {
				menu.add(0, MENU_UPLOAD, 0, R.string.menu_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			// Name, category and event type edits are offered only for Garmin accounts, because
			// their tasks call GarminConnectApi.
			if(accountType==AccountModel.TYPE_GARMIN) {
				menu.add(0, MENU_MODIFY, 0, R.string.menu_change_name ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, MENU_MODIFY_CATEGORY, 0, R.string.menu_change_category).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, MENU_MODIFY_EVENT_TYPE, 0, R.string.menu_change_event_type).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Decodes the heart icon (red when liked by me), makes a mutable ARGB_8888 copy, and draws the
	 * like count centered on it. The previous badge is recycled first because this runs on every
	 * menu rebuild.
	 */
	private BitmapDrawable getLikesBitmap() {
		if (likesIcon != null) {
			likesIcon.recycle();
			likesIcon = null;
		}
		Bitmap immutableLikesIcon = BitmapFactory.decodeResource(getResources(), comms.likedByMe ? R.drawable.rating_favorite_red : R.drawable.rating_favorite);
		// Bitmaps decoded from resources are immutable, and a Canvas needs a mutable bitmap, so a
		// copy is drawn on and the decoded original is recycled.
		likesIcon = immutableLikesIcon.copy(Bitmap.Config.ARGB_8888, true);
		immutableLikesIcon.recycle();
		Canvas can = new Canvas(likesIcon);
		android.graphics.Paint paint = new android.graphics.Paint();
		// Converts 14sp to pixels for the screen. For example, a density of 2 with font scale 1
		// gives 28px.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())); // text size in pixels
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);

		// text to draw
		Rect rect = new Rect();
		String text = Integer.toString(comms.likes);
		paint.getTextBounds(text, 0, text.length(), rect);
		// The baseline y is h/2 - rect.top - rect.height()/2, and rect.top is negative above the
		// baseline. For a 48px icon with bounds top -10 and height 10: 24 + 10 - 5 = 29, so the
		// glyphs span 19 to 29, centered on 24.
		can.drawText(text, likesIcon.getWidth() / 2, likesIcon.getHeight() / 2 - rect.top - rect.height()/2, paint);
		return new BitmapDrawable(getResources(), likesIcon);
	}
	
	/**
	 * Draws the comment count onto the read-content icon in the same way as the likes badge. The
	 * caller must ensure comments is non-null.
	 */
	private BitmapDrawable getCommentsBitmap() {
		if (commentsIcon != null) {
			commentsIcon.recycle();
			commentsIcon = null;
		}
		Bitmap immutableCommentsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.content_read);
		commentsIcon = immutableCommentsIcon.copy(Bitmap.Config.ARGB_8888, true);
		immutableCommentsIcon.recycle();
		Canvas can = new Canvas(commentsIcon);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())); // text size in pixels
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(3f);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// text to draw
		Rect rect = new Rect();
		String text = Integer.toString(comments.size());
		paint.getTextBounds(text, 0, text.length(), rect);
		// The text is drawn twice: first as a white 3px stroke, then as a red fill on top, so the
		// red digits have a white outline. Reversing the order would hide the red.
		paint.setStyle(Paint.Style.STROKE);
		can.drawText(text, commentsIcon.getWidth() / 2, commentsIcon.getHeight() / 2 - rect.top - rect.height()/2, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		can.drawText(text, commentsIcon.getWidth() / 2, commentsIcon.getHeight() / 2 - rect.top - rect.height()/2, paint);
		
		return new BitmapDrawable(getResources(), commentsIcon);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case MENU_LOCK:
			// Locking turns pager swiping off so touches reach the graphs, and tells each
			// ActivityGraphsFragment child (matched by exact class, with null entries skipped)
			// whether graphs are enabled.
			locked = !locked;
			pager.setPagingEnabled(!locked);
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			Fragment fr;
			for (int i=0; i<fragments.size(); i++) {
				fr = fragments.get(i);
				if (fr !=  null && fr.getClass().equals(ActivityGraphsFragment.class)) {
					((ActivityGraphsFragment)fr).setGraphsEnabled(locked);
				}
			}
			getActivity().supportInvalidateOptionsMenu();
			break;

		case MENU_MAP:
			// The map needs Google Play services. A recoverable status shows the platform's error
			// dialog with request code 1, and any other failure does nothing.
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		    
	       if(status == ConnectionResult.SUCCESS) {
	    	   intent = new Intent(getActivity(), MapActivity.class);
	    	   intent.putExtra("_id", am.id);
	    	   intent.putExtra("extra", am.extra);
	    	   intent.putExtra("type", ((IAccountProvider)getActivity()).getAccountType());
	    	   intent.putExtra("prefs", prefs);
			   startActivity(intent);
	       } else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
	    	   GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 1).show(); 		    
	       }
				
			break;

		case MENU_REFRESH:
			// Starts the account-specific list service to reload only this activity from the
			// server.
			intent = new Intent(getActivity(), ServiceHelper.getActivitiesListService(accountType));
			intent.putExtra("accountId", am.accountId);
			intent.putExtra("type", GarminActivitiesListService.TYPE_SINGLE);
			intent.putExtra("_id", am.id);
			getActivity().startService(intent);
			break;

		case MENU_DELETE:
			// After confirmation, removes the activity from the database, flags the activities
			// list to reload, and closes the host screen.
			new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(am.name).setMessage(R.string.dialog_deleteActivity)

			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DB database = DB.initialize(getActivity().getApplicationContext());
					database.deleteActivity(am.id, false);
					Toast.makeText(getActivity(), R.string.toast_activityDeleted, Toast.LENGTH_LONG).show();
					AllActivitiesFragment.refresh = true;
					getActivity().finish();
				}
			}).setNegativeButton(R.string.btn_no, null).show();
			break;
		case MENU_GRAPHS:
			// The twelve options must stay in the same order as the itemsCheckeds array and the
			// assignments in the OK handler. Closing the dialog without OK leaves prefs unchanged.
			String[] options = new String[12];
			options[0] = getString(R.string.optionsMapType_elevation);
			options[1] = getString(R.string.optionsMapType_elevationGrade);
			options[2] = getString(R.string.optionsMapType_heartRate);
			options[3] = getString(R.string.optionsMapType_speed);
			options[4] = getString(R.string.optionsMapType_pace);
			options[5] = getString(R.string.optionsMapType_cadence);
			options[6] = getString(R.string.optionsMapType_power);
			options[7] = getString(R.string.optionsMapType_verticalOscillation);
			options[8] = getString(R.string.optionsMapType_groundContactTime);
			options[9] = getString(R.string.optionsMapType_temperature);
			options[10] = getString(R.string.optionsMapType_hr_max);
			options[11] = getString(R.string.optionsMapType_hr_zone);
			
			itemsCheckeds = new boolean[] { prefs.graphElevation, prefs.graphElevationGrade, prefs.graphHeartRate, prefs.graphSpeed,
					prefs.graphPace, prefs.graphCadence, prefs.graphPower, prefs.graphVerticalOscillation, prefs.graphGroundContactTime, prefs.graphTemperature, prefs.graphHRMax, prefs.graphHRZone };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.menu_graphTypes);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.graphElevation = itemsCheckeds[0];
					prefs.graphElevationGrade = itemsCheckeds[1];
					prefs.graphHeartRate = itemsCheckeds[2];
					prefs.graphSpeed = itemsCheckeds[3];
					prefs.graphPace = itemsCheckeds[4];
					prefs.graphCadence = itemsCheckeds[5];
					prefs.graphPower = itemsCheckeds[6];
					prefs.graphVerticalOscillation = itemsCheckeds[7];
					prefs.graphGroundContactTime = itemsCheckeds[8];
					prefs.graphTemperature = itemsCheckeds[9];
					prefs.graphHRMax = itemsCheckeds[10];
					prefs.graphHRZone = itemsCheckeds[11];
					// Saves the chosen graphs, then redraws the graphs page with them. A
					// ClassCastException, if graphsPage holds another fragment type, is only
					// logged.
					prefs.updateGraphs(getActivity());
					try {
						ActivityGraphsFragment agf = (ActivityGraphsFragment)adapter.getItem(graphsPage);
						agf.updateGraphs(prefs, am);
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setMultiChoiceItems(options, itemsCheckeds, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					
					itemsCheckeds[which] = isChecked;
					
				}
			});
			builder.show();
			break;
		case MENU_LAP_DISTANCE:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			builder2.setTitle(R.string.settings_defaultLapDistance);
			// pos is the index of prefs.lapDistanceString in the array, or -1 when it is absent,
			// so nothing is preselected. The chosen entry is parsed as a number and sent to every
			// laps fragment.
			final String[] values = getResources().getStringArray(R.array.lap_distance_values);
			final String[] titles = getResources().getStringArray(R.array.lap_distance_values);
			ArrayList<String> titlesList = new ArrayList<String>(Arrays.asList(titles));
			int pos = titlesList.indexOf(prefs.lapDistanceString);
			builder2.setSingleChoiceItems(R.array.lap_distance_titles, pos, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					double val = Double.parseDouble(values[which]);
					showLaps(val, titles[which]);
					dialog.dismiss();
				}
			});
			
			builder2.create().show();
			break;
		case MENU_COMMENTS:
			// The dialog is shown through the activity's fragment manager, not the child manager,
			// so it is not tied to a pager page.
			FragmentManager fm = getActivity().getSupportFragmentManager();
	        CommentsFragment cf = new CommentsFragment();
	        cf.setComments(comments, am.accountId, ownerName, am);
	        cf.show(fm, "commentsFragment");
			break;
		case MENU_LIKES:
			// The like state and count change locally and the menu is rebuilt at once. AddLikeTask
			// then sends the change to the server in the background.
			if(comms.likedByMe) {
				comms.likedByMe = false; 
				comms.likes--;
				TaskUtils.startTask(new AddLikeTask(false));
			} else {
				comms.likedByMe = true;
				comms.likes++;
				TaskUtils.startTask(new AddLikeTask(true));
			}
			getActivity().supportInvalidateOptionsMenu();
			break;
		case MENU_X_TYPE:
			// TIME switches to DISTANCE, and any other value switches to TIME. The choice is
			// saved, the icon is rebuilt, and the graphs are redrawn.
			prefs.xType = prefs.xType==LineGraph.X_TYPE_TIME ? LineGraph.X_TYPE_DISTANCE : LineGraph.X_TYPE_TIME; 
			prefs.updateXType(getActivity());
			getActivity().supportInvalidateOptionsMenu();
			ActivityGraphsFragment agf = (ActivityGraphsFragment)adapter.getItem(graphsPage);
			agf.updateGraphs(prefs, am);
			break;
		case MENU_MODIFY:
			AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());

			 editalert.setTitle(R.string.menu_change_name);
			 final EditText input = new EditText(getActivity());
			 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			                                      LinearLayout.LayoutParams.MATCH_PARENT,
			                                      LinearLayout.LayoutParams.MATCH_PARENT);
			 input.setLayoutParams(lp);
			 editalert.setView(input);
			 input.setText(am.name);

			 editalert.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				 @Override
				  public void onClick(DialogInterface dialog, int whichButton) {
				    String newName = input.getText().toString();
				    // An empty name is replaced with "Untitled" before it goes to the database,
				    // the action bar and the server.
				    if(newName.length()==0) {
				    	newName = "Untitled";
				    }
				    updateNameInDB(newName);
				    ((BaseFragmentActivity)getActivity()).getSupportActionBar().setTitle(newName);
				    // The cached model is reset and the list is flagged to reload so other screens
				    // pick up the new name. The remote change follows on ChangeNameTask.
				    ActivityModel.resetCache(am.id);
				    AllActivitiesFragment.refresh = true;
				    TaskUtils.startTask(new ChangeNameTask(newName));
				  }
				});

			 editalert.show();
			break;

		case MENU_MODIFY_CATEGORY:
			AlertDialog.Builder editalert2 = new AlertDialog.Builder(getActivity());

			 editalert2.setTitle(R.string.menu_change_category);
			 CategoriesArrayAdapter caa =new CategoriesArrayAdapter(getActivity(), 0, CategoriesArrayAdapter.getAllCategs());
			 editalert2.setAdapter(caa, new DialogInterface.OnClickListener() {
				 @Override
				  public void onClick(DialogInterface dialog, int which) {
					 // The tapped row index selects the same entry from getAllCategs(). The local
					 // model and database store both names, while the remote task receives only
					 // the subcategory.
					 String newCategory = CategoriesArrayAdapter.getAllCategs().get(which).name;
					 String newSubCategory = CategoriesArrayAdapter.getAllCategs().get(which).subName;
				    am.activityType=newCategory;
				    am.subactivityType=newSubCategory;
				    updateCategoryInDB(newCategory, newSubCategory);
				    ActivityModel.resetCache(am.id);
				    AllActivitiesFragment.refresh = true;
				    try {
						ActivityInfoFragment aif = (ActivityInfoFragment)adapter.getItem(0);
						aif.fillView();
					} catch(Exception e) {
						e.printStackTrace();
					}
				    TaskUtils.startTask(new ChangeCategoryTask(newSubCategory));
				  }
				});


			 editalert2.show();
			break;

			case MENU_MODIFY_EVENT_TYPE:
				AlertDialog.Builder editalert3 = new AlertDialog.Builder(getActivity());

				 editalert3.setTitle(R.string.menu_change_event_type);
				 ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				 					android.R.id.text1, getResources().getStringArray(R.array.event_type_titles));
				 editalert3.setAdapter(items, new DialogInterface.OnClickListener() {
					 @Override
					  public void onClick(DialogInterface dialog, int which) {
						// The dialog shows event_type_titles, and the value at the same index is
						// taken from event_type_values, so the two arrays must stay aligned.
						String newEventType = getResources().getStringArray(R.array.event_type_values)[which];
					    am.eventType = newEventType;
					    updateEventTypeInDB(newEventType);
					    try {
							ActivityInfoFragment aif = (ActivityInfoFragment)adapter.getItem(0);
							aif.fillView();
						} catch(Exception e) {
							e.printStackTrace();
						}
					    TaskUtils.startTask(new ChangeEventTypeTask(newEventType));
					  }
					});

				 editalert3.show();
			break;
			case MENU_UPLOAD:
				// UploadToSportTracksTask builds the upload bytes, and the callback posts them to
				// "fitnessActivities" with the SportTracks token taken from stAcc. An empty
				// failure body is replaced with a generic error string.
				TaskUtils.startTask(new UploadToSportTracksTask(am, prefs, new UploadToSportTracksTask.UploadListener() {

					@Override
					public void onComplete(byte[] bytes) {
						BaseSporttracksService bss = new BaseSporttracksService("BaseSporttracksService");
						BaseSporttracksService.token = stAcc.password;
						bss.post("fitnessActivities", new TextHttpResponseHandler() {
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
								onSportTracksUploaded(responseBody == null || responseBody.length() == 0 ? getActivity().getString(R.string.upload_error) : responseBody, false);
								super.onFailure(statusCode, headers, responseBody, error);
							}
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseBody) {
								onSportTracksUploaded(responseBody, true);
								super.onSuccess(statusCode, headers, responseBody);
							}
						}, bytes);

					}

				}));

				break;
			case MENU_LOCK_SEGMENTS:
				// Flips the same shared locked flag as the graph lock and passes it to the
				// segments page, without changing pager paging.
				locked = !locked;
				ActivitySegmentsFragment asf = (ActivitySegmentsFragment)adapter.getItem(segmentsPage);
				asf.setLocked(locked);
				getActivity().supportInvalidateOptionsMenu();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * On success, reads the first entry of "uris" and takes its last path segment as the remote
	 * id. For example, ".../fitnessActivities/12345" gives 12345. It then starts the SportTracks
	 * list service with type 2 to fetch that activity. Any parsing error skips the service start.
	 */
	private void onSportTracksUploaded(String response, boolean successfull) {
		if (successfull) {
			Toast.makeText(getActivity(), R.string.upload_successful, Toast.LENGTH_LONG).show();
			try{
				JSONObject json = new JSONObject(response);
				JSONArray rs = json.getJSONArray("uris");
				String[] parts = rs.getString(0).split("/");
				Intent intent = new Intent(getActivity(), SporttracksActivitiesListService.class);
				intent.putExtra("remote", true);
				intent.putExtra("accountId", stAcc.id);
				intent.putExtra("type", 2);
				intent.putExtra("_id", Long.parseLong(parts[parts.length-1]));
				getActivity().startService(intent);
			} catch (Exception e) {}
		} else {
			Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Rebuilds the menu only if some other screen set the static refresh flag, then clears the
	 * flag.
	 */
	public void refreshMenu() {
		if(refresh)
			getActivity().supportInvalidateOptionsMenu();
		refresh = false;
		
	}

	/**
	 * Passes the lap distance to every ActivityLapsListFragment currently held by the child
	 * fragment manager.
	 */
	protected void showLaps(double val, String valStr) {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		Fragment fr;
		for (int i=0; i<fragments.size(); i++) {
			fr = fragments.get(i);
			if (fr !=  null && fr.getClass().equals(ActivityLapsListFragment.class)) {
				((ActivityLapsListFragment)fr).setLapDistance(val, valStr);
			}
		}
		
	}

	private void updateLoading() {
	}

	/**
	 * Makes the view visible, passes the model to the host through IActivityProvider, and attaches
	 * a new page adapter. An offscreen limit of 10 keeps up to ten pages on each side attached
	 * instead of destroying them.
	 */
	private void fillView() {
		view.setVisibility(View.VISIBLE);
		((IActivityProvider)getActivity()).setActivity(am);
		pager = (LockableViewPager) view.findViewById(R.id.pager);
		adapter = new ActivityDetailPageAdapter(getChildFragmentManager(), am, getActivity(), pager, this);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(10);
		
		
		// Records the selected page and rebuilds the menu, because most menu items depend on which
		// page is shown.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 		@Override
 		public void onPageSelected(int page) {
 			selectedPage = page;
 			getActivity().supportInvalidateOptionsMenu();
 		}

 		@Override
 		public void onPageScrolled(int arg0, float arg1, int arg2) {}

 		@Override
 		public void onPageScrollStateChanged(int arg0) {}
 		});
		
		// Styles the tab titles: 25px spacing, 14sp text, the title color for the indicator, and
		// no full-width underline.
		PagerTabStrip strip = PagerTabStrip.class.cast(view.findViewById(R.id.pts_main));
		strip.setTextSpacing(25);
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		strip.setTabIndicatorColor(getResources().getColor(R.color.title));
		strip.setDrawFullUnderline(false);
	}

	/**
	 * Entry point once the activity model is ready. It must run before onTrackLoaded, which uses
	 * the pager and adapter built here. Comments are fetched only for Garmin accounts with
	 * loadLikes enabled.
	 */
	public void onActivityLoaded(ActivityModel activity, boolean friendActivity) {
		this.am = activity;
		this.friendActivity = friendActivity;
		mPtrLayout.setRefreshing(true);
		fillView();
		((BaseDetailFragmentActivity)getActivity()).fillActionBar(activity);
		if (prefs.loadLikes && accountType==AccountModel.TYPE_GARMIN) {
			loading++;
			TaskUtils.startTask(new CommentsTask());
		}

	}
	/**
	 * Ends pull-to-refresh for good and lets the adapter add its track pages. Only then are the
	 * graph and segment page indices read, which makes their menu items possible.
	 */
	public void onTrackLoaded() {
		mPtrLayout.setRefreshing(false);
		mPtrLayout.setEnabled(false);
		adapter.updateTrack();
		//get graphs page
		graphsPage = adapter.getGraphsPage();
		segmentsPage = adapter.getSegmentsPage();
		// The SportTracks account lookup decides whether the upload item appears in the next menu
		// rebuild.
		DB database = DB.initialize(getActivity().getApplicationContext());
		stAcc = database.getSportTracksAccount();
		hasSportTracksAccount = stAcc != null;
		
		getActivity().supportInvalidateOptionsMenu();
		loading--;
		updateLoading();
		//set current item
		pager.setCurrentItem(selectedPage);
		try {
			// Refreshes the info page. Errors, such as a different fragment type at index 0, are
			// only logged.
			ActivityInfoFragment aif = (ActivityInfoFragment)adapter.getItem(0);
			aif.fillView();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onRefresh() {
	}
	
	/**
	 * Called on the main thread by CommentsTask. If the fragment is no longer attached, the data
	 * is stored but the menu rebuild and the loading decrement are skipped.
	 */
	public void updateComments(ArrayList<CommentModel> comments, String ownerName) {
		this.comments = comments; this.ownerName = ownerName;
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
			loading--;
			updateLoading();
		}
	}
	/**
	 * Each DB helper writes a single field of this activity, identified by am.id.
	 */
	private void updateNameInDB(String newString) {
		DB database = DB.initialize(getActivity().getApplicationContext());
		database.updateActivityName(am.id, newString);
	}
	
	private void updateCategoryInDB(String newCategory, String newSubCategory) {
		DB database = DB.initialize(getActivity().getApplicationContext());
		database.updateActivityCategory(am.id, newCategory, newSubCategory);
	}
	
	private void updateEventTypeInDB(String newEventType) {
		DB database = DB.initialize(getActivity().getApplicationContext());
		database.updateActivityEventType(am.id, newEventType);
	}
	

	/**
	 * Sends the new category to Garmin Connect in the background. Any exception counts as failure,
	 * and a toast is shown only if the fragment is still attached.
	 */
	private class ChangeCategoryTask extends AsyncTask<Void, Void, Boolean> {
		private String newCategory;

		public ChangeCategoryTask(String newCategory) {
			this.newCategory = newCategory;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b;
			try {
				GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(am.accountId).getGarminConnect();
				
				b = api.changeCategory(am.id, newCategory);
				

			} catch (Exception e) {
				e.printStackTrace();
				b =  false;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result && getActivity() != null)
				Toast.makeText(getActivity(), R.string.cant_change_category, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Same flow as ChangeCategoryTask, but for the event type. Failure shows the
	 * cant_change_category message.
	 */
	private class ChangeEventTypeTask extends AsyncTask<Void, Void, Boolean> {
		private String newEventType;

		public ChangeEventTypeTask(String newEventType) {
			this.newEventType = newEventType;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b;
			try {
				GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(am.accountId).getGarminConnect();
				
				b = api.changeEventType(am.id, newEventType);
				

			} catch (Exception e) {
				e.printStackTrace();
				b =  false;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result && getActivity() != null)
				Toast.makeText(getActivity(), R.string.cant_change_category, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sends the new name to Garmin Connect. A false result or an exception shows cant_change_name
	 * if the fragment is still attached.
	 */
	private class ChangeNameTask extends AsyncTask<Void, Void, Boolean> {
		private String newName;

		public ChangeNameTask(String newName) {
			this.newName = newName;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b;
			try {
				GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(am.accountId).getGarminConnect();
				
				b = api.changeName(am.id, newName);
				

			} catch (Exception e) {
				e.printStackTrace();
				b =  false;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result && getActivity() != null)
				Toast.makeText(getActivity(), R.string.cant_change_name, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Adds or removes a like remotely. The account is looked up by the absolute value of
	 * accountId, as CommentsTask does, and errors are only logged, so the count already shown
	 * stays as it is.
	 */
	private class AddLikeTask extends AsyncTask<Void, Void, Void> {
		private boolean like;

		public AddLikeTask(boolean like) {
			this.like = like;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(Math.abs(am.accountId)).getGarminConnect();
				
				if (like) {
					api.addLike(am.id, ownerName);
				} else {
					api.removeLike(am.id);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	/**
	 * Downloads the comments JSON, parses it with Gson into CommentsRoot, and assigns it to the
	 * outer comms field. It then copies the comment list and owner into its own fields, which
	 * shadow the outer ones, and delivers them on the main thread through updateComments.
	 */
	private class CommentsTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<CommentModel> comments = new ArrayList<CommentModel>();
		private String ownerName;
		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			database.getAccount(Math.abs(am.accountId));
			GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(Math.abs(am.accountId)).getGarminConnect();
			
			try {
				String resp = api.getComments(am.id);
				Gson gson = new Gson();
			    comms = gson.fromJson(resp, CommentModel.CommentsRoot.class);
			    // A null parse result or missing list leaves the comment list empty instead of
			    // failing.
			    if (comms != null && comms.comments != null)
				    comments.addAll(comms.comments);
			    ownerName = comms.owner;
			} catch (Exception e) {
				e.printStackTrace();
			}
		    return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			updateComments(comments, ownerName);
			super.onPostExecute(result);
		}

	}


}
