/*
 * Shows one activity on a map held in a single ActivityMapFragment. When the track arrives,
 * onTrackLoaded fills the inherited graphTypes and graphIDs lists with the track's value types and
 * rebuilds the menu, which then offers an overlay chooser next to the map-type toggle. onOverlay
 * turns a dialog choice into a LineGraph type, or Integer.MIN_VALUE for no overlay, and hands it
 * to the fragment.
 */
package sk.fenlevel.gcviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.components.BaseDetailFragmentActivity;
import sk.fenlevel.gcviewer.fragments.ActivityMapFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.views.LineGraph;

/**
 * Shows the activity's track in ActivityMapFragment, with a choice of map type and of a value
 * overlay coloring the track.
 */
public class MapActivity extends BaseDetailFragmentActivity {

	/**
	 * Menu item ids, matched in onOptionsItemSelected next to android.R.id.home.
	 */
	private static final int MENU_OVERLAY = 0;
	private static final int MENU_MAP_TYPE = 1;

	private ActivityModel am;
	/**
	 * Index into the dialog rows, where 0 is the no-overlay row, so it is one ahead of graphIDs;
	 * it is kept so the dialog reopens with the last choice checked.
	 */
	private int selectedOverlay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the map fragment itself, so adding it
		// again here would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ActivityMapFragment()).commit();
		}
	}

	private ActivityMapFragment getMapFragment() {
		return (ActivityMapFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Override
	protected void onActivityLoaded(ActivityModel am) {
		this.am = am;
		if (am != null)
			fillActionBar(am);
		super.onActivityLoaded(am);
	}

	@Override
	protected void onTrackLoaded(ActivityModel am) {
		// A load that ends after the user has left, or that gave no model, is ignored.
		if (isFinishing() || am == null) return;
		this.am = am;

		// Cleared first so a repeated load does not append the types twice; the two lists must
		// stay index-aligned because onOverlay reads graphIDs by a graphTypes position.
		graphTypes.clear();
		graphIDs.clear();
		if (am.hasTrack && am.track2 != null) {
			// the value types of the track, chosen as the graphs page does (ActivityGraphsFragment)
			add(getString(R.string.optionsMapType_elevation), LineGraph.TYPE_ELEVATION);
			add(getString(R.string.optionsMapType_elevationGrade), LineGraph.TYPE_ELEVATION_GRADE);
			add(getString(R.string.optionsMapType_heartRate), LineGraph.TYPE_HEART_RATE);
			add(getString(R.string.optionsMapType_speed), LineGraph.TYPE_SPEED);
			add(getString(R.string.optionsMapType_pace), LineGraph.TYPE_PACE);
			// Only one cadence series is offered: the doubled one when the track carries it, the
			// plain one otherwise.
			if (am.track2.hasType(LineGraph.TYPE_DOUBLE_CADENCE)) {
				add(getString(R.string.optionsMapType_doubleCadence), LineGraph.TYPE_DOUBLE_CADENCE);
			} else {
				add(getString(R.string.optionsMapType_cadence), LineGraph.TYPE_CADENCE);
			}
			add(getString(R.string.optionsMapType_power), LineGraph.TYPE_POWER);
			add(getString(R.string.optionsMapType_verticalOscillation), LineGraph.TYPE_VERTICAL_OSCILLATION);
			add(getString(R.string.optionsMapType_groundContactTime), LineGraph.TYPE_GROUND_CONTACT_TIME);
			add(getString(R.string.optionsMapType_temperature), LineGraph.TYPE_TEMPERATURE);
			add(getString(R.string.optionsMapType_hr_max), LineGraph.TYPE_HEART_RATE_PERCENT_MAX);
			add(getString(R.string.optionsMapType_hr_zone), LineGraph.TYPE_HEART_RATE_ZONE);
		}
		// Rebuilds the menu so onCreateOptionsMenu can now add the overlay item through hasGraphs.
		supportInvalidateOptionsMenu();

		getMapFragment().setActivity(am);
		super.onTrackLoaded(am);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (hasGraphs()) {
			menu.add(Menu.NONE, MENU_OVERLAY, 0, R.string.optionsTitle_graph).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(Menu.NONE, MENU_MAP_TYPE, 0, R.string.map_mapType).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case MENU_MAP_TYPE:
				getMapFragment().changeMapType();
				return true;
			case MENU_OVERLAY:
				onOverlay();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onOverlay() {
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(getString(R.string.map_noOverlay));
		titles.addAll(graphTypes);

		new AlertDialog.Builder(this)
				.setTitle(R.string.optionsTitle_graph)
				.setSingleChoiceItems(titles.toArray(new String[titles.size()]), selectedOverlay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedOverlay = which;
						// Row 0 is the no-overlay entry, so row n maps to graphIDs entry n-1; if
						// add appends in call order, picking row 3 sends graphIDs.get(2), the
						// heart-rate type.
						getMapFragment().setMapOverlay(which == 0 ? Integer.MIN_VALUE : graphIDs.get(which - 1));
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public long getAccountId() {
		// Returns 0 until the activity model has been delivered.
		return am != null ? am.accountId : 0;
	}
}
