/*
 * Shows one stored health record as a table of labelled values under a dated header. Once the
 * activity exists, the record id is read from the arguments and a background LoadTask fetches the
 * HealthModel from the database. Its onPostExecute then calls fillView on the UI thread. A units
 * change calls fillView again, so the table is rebuilt with weights in the newly chosen unit
 * system.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.DetailGridModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.DynamicTableView;

public class HealthDetailFragment extends BaseSherlockFragment implements ITitleProvider {

	private long healthId;
	private HealthModel hm;
	private View v;
	private boolean metric;

	public HealthDetailFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The record id arrives under the key "accountId". HealthListFragment puts the clicked
		// row's id there, so both sides must keep the same key.
		healthId = getArguments().getLong("accountId");
		TaskUtils.startTask(new LoadTask());
	}

	public void fillView() {
		// The unit preference is read on every call, so a rebuild after a units change picks up
		// the new setting.
		metric = prefs.metric;
		ArrayList<DetailGridModel> items = new ArrayList<DetailGridModel>();
		// Double.MIN_VALUE marks a field with no stored value, and such fields get no row; a
		// record holding only weight yields a one-row table. Weights are formatted through the
		// metric flag, fat and water as percentages, and the rest as plain numbers.
		if (hm.weight != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_weight, FormatUtils.toWeight(hm.weight, metric)));
		}
		if (hm.height != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_height, FormatUtils.toNum(hm.height)));
		}
		if (hm.bodyFat != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyFat, FormatUtils.toPercent(hm.bodyFat)));
		}
		if (hm.bodyVisceralFat != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyVisceralFat,
					FormatUtils.toPercent(hm.bodyVisceralFat)));
		}
		if (hm.bodyWater != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyWater, FormatUtils.toPercent(hm.bodyWater)));
		}
		if (hm.dailyCaloricIntake != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_dailyCaloricIntake,
					FormatUtils.toNum(hm.dailyCaloricIntake)));
		}
		if (hm.bodyMuscleMass != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyMuscleMass, FormatUtils.toWeight(
					hm.bodyMuscleMass, metric)));
		}
		if (hm.bodyBoneMass != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyBoneMass, FormatUtils.toWeight(hm.bodyBoneMass,
					metric)));
		}
		if (hm.bodyPhysiqueRating != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyPhysiqueRating,
					FormatUtils.toNum(hm.bodyPhysiqueRating)));
		}
		if (hm.activityClass != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_activityClass, FormatUtils.toNum(hm.activityClass)));
		}
		if (hm.bodyMetabolicAge != Double.MIN_VALUE) {
			items.add(new DetailGridModel(R.string.optionsHealth_bodyMetabolicAge,
					FormatUtils.toNum(hm.bodyMetabolicAge)));
		}

		// draw info
		DynamicTableView gv = (DynamicTableView) v.findViewById(R.id.info_dtv);
		// Clearing first keeps repeated calls, such as the one from onUnitsChange, from stacking
		// duplicate rows.
		gv.removeAllViews();
		gv.setItems(items, R.layout.item_activity_detail_grid, prefs.metric);

		// draw header
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
		// hm.time is taken as epoch milliseconds, the unit Date expects, and is shown in the
		// device's medium date style.
		Date date = new Date(hm.time);
		setHeader(getString(R.string.activityTitle_health), dateFormat.format(date));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_health_detail, null);
		return v;
	}

	@Override
	public void setTitle() {

	}

	@Override
	protected void onUnitsChange() {
		fillView();
		super.onUnitsChange();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			// Runs off the UI thread. hm is read by fillView only after onPostExecute, which runs
			// on the UI thread once this returns.
			hm = database.getHealthDetail(healthId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// a fragment detached meanwhile has nothing to show it in
			if (getActivity() != null) {
				fillView();
			}
			super.onPostExecute(result);
		}
	}
}
