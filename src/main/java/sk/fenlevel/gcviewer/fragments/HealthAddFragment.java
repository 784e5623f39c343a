/*
 * A form for entering one day's body measurements and uploading them. Picking a date sets
 * beginTime to local midnight and runs CheckExistingTask, which fills the fields from a stored
 * record, or from a prefill when prefs.prefillHealth allows it. Saving packs the non-empty fields
 * into both an intent for GarminHealthAddService and lastHealth. The "healthAddProgress" broadcast
 * then either re-enables the buttons on error, or stores lastHealth locally through LoadTask and
 * leaves the screen. Mass fields are shown in pounds when prefs.metric is false and are converted
 * back through multiplier on save.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPagerActivity;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminHealthAddService;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class HealthAddFragment extends BaseSherlockFragment implements
		ITitleProvider {

	/**
	 * These are field kinds for addValue: TYPE_FLOAT accepts decimals written with a comma or a
	 * dot and sends a float, while TYPE_SHORT sends a whole number as a short.
	 */
	private static final int TYPE_FLOAT = 0;
	private static final int TYPE_SHORT = 1;
	/**
	 * The value is 1.0 for metric and 2.20462 otherwise; the display multiplies stored masses by
	 * it and saving divides typed values by it.
	 */
	private float multiplier;

	public EditText weight_et, caloricIntake_et, bodyWater_et, bodyFat_et,
			bodyVisceralFat_et, muscleMass_et, bodyBoneMass_et,
			physiqueRating_et, metabolicAge_et;
	public Button save_btn;
	public Button date_btn;
	public Button clear_btn;
	private View v;

	/**
	 * addValue sets this when any field has text, and each save resets it first.
	 */
	private boolean hasAnyValue = false;
	private long accountId;
	private Calendar myCalendar;
	DateFormat dateFormat;
	/**
	 * Local midnight of the chosen day in milliseconds; it serves both as the database lookup key
	 * and as the time sent with the upload.
	 */
	private long beginTime;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		weight_et = (EditText) v.findViewById(R.id.weight_et);
		caloricIntake_et = (EditText) v.findViewById(R.id.caloricIntake_et);
		bodyWater_et = (EditText) v.findViewById(R.id.bodyWater_et);
		bodyFat_et = (EditText) v.findViewById(R.id.bodyFat_et);
		bodyVisceralFat_et = (EditText) v
				.findViewById(R.id.bodyVisceralFat_et);
		muscleMass_et = (EditText) v.findViewById(R.id.muscleMass_et);
		bodyBoneMass_et = (EditText) v.findViewById(R.id.bodyBoneMass_et);
		physiqueRating_et = (EditText) v.findViewById(R.id.physiqueRating_et);
		metabolicAge_et = (EditText) v.findViewById(R.id.metabolicAge_et);
		save_btn = (Button) v.findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save_btnClicked(v);
			}
		});

		date_btn = (Button) v.findViewById(R.id.date_btn);
		date_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				date_btnClicked(v);
			}
		});

		clear_btn = (Button) v.findViewById(R.id.clear_btn);
		clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear_btnClicked(v);
			}
		});

		accountId = ((IAccountProvider) getActivity()).getAccountId();
		// This must run before CheckExistingTask so that loaded masses are shown in the current
		// unit.
		refreshMultiplier();

		dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(getActivity());
		// The form starts on today's date; updateLabel needs dateFormat and date_btn, both of
		// which are assigned above.
		myCalendar = Calendar.getInstance();
		updateLabel();
		TaskUtils.startTask(new CheckExistingTask());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_health_add, null);
		return v;
	}

	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Only the date parts change here; updateLabel then zeroes the time fields, so
			// beginTime becomes midnight of the picked day.
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel();
			// Every date change reloads the form, and updateExistingValues replaces any unsaved
			// edits.
			TaskUtils.startTask(new CheckExistingTask());
		}

	};

	public void date_btnClicked(View v) {

		// The picker opens on the currently chosen date; months are zero-based in both Calendar
		// and DatePickerDialog.
		new DatePickerDialog(getActivity(), date, myCalendar
				.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar
				.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void updateExistingValues(HealthModel hm) {

		// Every field is cleared first, so values missing from hm, or a null hm, leave the field
		// empty instead of keeping the previous day's numbers.
		weight_et.setText("");
		caloricIntake_et.setText("");
		bodyWater_et.setText("");
		bodyFat_et.setText("");
		bodyVisceralFat_et.setText("");
		muscleMass_et.setText("");
		bodyBoneMass_et.setText("");
		physiqueRating_et.setText("");
		metabolicAge_et.setText("");
		if (hm != null) {

			// Double.MIN_VALUE marks a missing value, the same marker addValue returns for an
			// empty field. For example, a stored weight of 70.0 with the 2.20462 multiplier shows
			// "154.3". String.format uses the default locale, so the text may contain a comma,
			// which addValue converts back to a dot.
			if (hm.weight != Double.MIN_VALUE)
				weight_et.setText(String.format("%.1f", hm.weight * multiplier));

			if (hm.dailyCaloricIntake != Double.MIN_VALUE)
				caloricIntake_et.setText(String.format("%.0f",
						hm.dailyCaloricIntake));

			if (hm.bodyWater != Double.MIN_VALUE)
				bodyWater_et.setText(String.format("%.1f", hm.bodyWater));

			if (hm.bodyFat != Double.MIN_VALUE)
				bodyFat_et.setText(String.format("%.1f", hm.bodyFat));

			if (hm.bodyVisceralFat != Double.MIN_VALUE)
				bodyVisceralFat_et.setText(String.format("%.0f",
						hm.bodyVisceralFat));

			if (hm.bodyMuscleMass != Double.MIN_VALUE)
				muscleMass_et.setText(String.format("%.1f", hm.bodyMuscleMass
						* multiplier));

			if (hm.bodyBoneMass != Double.MIN_VALUE)
				bodyBoneMass_et.setText(String.format("%.1f",
						hm.bodyBoneMass * multiplier));

			if (hm.bodyPhysiqueRating != Double.MIN_VALUE)
				physiqueRating_et.setText(String.format("%.0f",
						hm.bodyPhysiqueRating));

			if (hm.bodyMetabolicAge != Double.MIN_VALUE)
				metabolicAge_et
						.setText(String.format("%.0f", hm.bodyMetabolicAge));

		}
		// The toast says the values came from another record and shows that record's date;
		// getActivity() is checked because the task can finish after the fragment has detached.
		if (hm != null && hm.fromPrefill && getActivity() != null) {
			DateFormat dateFormat = android.text.format.DateFormat
					.getMediumDateFormat(getActivity());
			Date dat = new Date(hm.time);
			Toast.makeText(
					getActivity(),
					getActivity().getString(R.string.prefilled_health) + " "
							+ dateFormat.format(dat), Toast.LENGTH_LONG).show();
		}
	}

	protected void updateLabel() {
		// Dropping the time of day means any moment within the same calendar day yields the same
		// beginTime.
		myCalendar.set(Calendar.HOUR_OF_DAY, 0);
		myCalendar.set(Calendar.MINUTE, 0);
		myCalendar.set(Calendar.SECOND, 0);
		myCalendar.set(Calendar.MILLISECOND, 0);
		beginTime = myCalendar.getTimeInMillis();

		date_btn.setText(dateFormat.format(new Date(beginTime)));
	}

	@Override
	public void onResume() {
		getActivity().registerReceiver(receiver,
				new IntentFilter("healthAddProgress"));
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	public void clear_btnClicked(View v) {
		weight_et.setText("");
		caloricIntake_et.setText("");
		bodyWater_et.setText("");
		bodyFat_et.setText("");
		bodyVisceralFat_et.setText("");
		muscleMass_et.setText("");
		bodyBoneMass_et.setText("");
		physiqueRating_et.setText("");
		metabolicAge_et.setText("");
	}

	public void save_btnClicked(View v) {
		Intent intent = new Intent(getActivity(), GarminHealthAddService.class);
		intent.putExtra("accountId", accountId);
		hasAnyValue = false;
		// A fresh model is built on each save; LoadTask later writes this same object to the
		// database.
		lastHealth = new HealthModel();
		lastHealth.accountId = accountId;

		// Weight, muscle mass and bone mass pass multiplier, so values typed in pounds are divided
		// back; the other fields use 1.0.
		lastHealth.weight = addValue(intent, "weight", weight_et, TYPE_FLOAT,
				multiplier);
		lastHealth.dailyCaloricIntake = addValue(intent, "dailyCaloricIntake",
				caloricIntake_et, TYPE_FLOAT);
		lastHealth.bodyWater = addValue(intent, "bodyWater", bodyWater_et, TYPE_FLOAT);
		lastHealth.bodyFat = addValue(intent, "bodyFat", bodyFat_et, TYPE_FLOAT);
		lastHealth.bodyVisceralFat = addValue(intent, "bodyVisceralFat",
				bodyVisceralFat_et, TYPE_SHORT);
		lastHealth.bodyMuscleMass = addValue(intent, "bodyMuscleMass",
				muscleMass_et, TYPE_FLOAT, multiplier);
		lastHealth.bodyBoneMass = addValue(intent, "bodyBoneMass",
				bodyBoneMass_et, TYPE_FLOAT, multiplier);
		lastHealth.bodyPhysiqueRating = addValue(intent, "bodyPhysiqueRating",
				physiqueRating_et, TYPE_SHORT);
		lastHealth.bodyMetabolicAge = addValue(intent, "bodyMetabolicAge",
				metabolicAge_et, TYPE_SHORT);

		// lastHealth and the intent carry the same midnight timestamp.
		lastHealth.time = beginTime;
		intent.putExtra("time", beginTime);

		// Nothing is sent when every field is empty.
		if (!hasAnyValue) {
			Toast.makeText(getActivity(),
					R.string.error_healthEnterAtLeastOneValue,
					Toast.LENGTH_LONG).show();
		} else {
			// The buttons stay disabled until a broadcast arrives: a type 3 re-enables them, and a
			// type 1 leaves the screen.
			save_btn.setEnabled(false);
			date_btn.setEnabled(false);
			getActivity().startService(intent);
		}
	}

	private double addValue(Intent intent, String key, EditText et, int type) {
		// Overload for fields that need no unit conversion.
		return addValue(intent, key, et, type, 1.0f);
	}

	private double addValue(Intent intent, String key, EditText et, int type,
			float multiplier) {

		// Returned unchanged for empty text, and updateExistingValues reads it the same way as
		// missing.
		double result = Double.MIN_VALUE;
		String tmp = et.getText().toString();
		if (tmp != null && tmp.length() != 0) {
			switch (type) {
			case TYPE_FLOAT:
				hasAnyValue = true;
				// For example, "154,3" typed in imperial mode becomes 154.3 / 2.20462 ≈ 69.99,
				// which is sent as a float.
				intent.putExtra(key,
						Float.parseFloat(tmp.replace(",", ".")) / multiplier);
				break;

			case TYPE_SHORT:
				hasAnyValue = true;
				// Short.parseShort accepts only whole numbers in short range; text such as "3.5"
				// throws NumberFormatException.
				intent.putExtra(key, Short.parseShort(tmp));
				break;
			}
			// The value stored in lastHealth is parsed again as a double, with the same comma
			// handling and division, so it matches the sent value apart from float rounding; the
			// TYPE_SHORT calls always use a multiplier of 1.0.
			result = Double.parseDouble(tmp.replace(",", ".")) / multiplier;

		}
		return result;
	}

	@Override
	public void setTitle() {
		setHeader(getString(R.string.health_addHealth), null);
	}

	public void goBack() {
		((IPagerActivity) getActivity()).goBack();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			// This runs only after a successful upload, signalled by a type 1 broadcast;
			// removeHealthIfExists is called on the same model before addHealth.
			database.removeHealthIfExists(lastHealth);
			database.addHealth(lastHealth);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// a form detached meanwhile has been left already
			if (getActivity() == null) {
				return;
			}
			Toast.makeText(getActivity(),
					R.string.health_healthHasBeedAdded, Toast.LENGTH_LONG)
					.show();
			// Leaves the form through the host's IPagerActivity once the local copy has been
			// written.
			goBack();
			super.onPostExecute(result);
		}

	}

	private HealthModel lastHealth;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == BaseGarminService.INTENT_TYPE_ERROR) {
				save_btn.setEnabled(true);
				date_btn.setEnabled(true);
				Toast.makeText(getActivity(),
						R.string.error_uploadingHealth, Toast.LENGTH_LONG)
						.show();
			} else if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
				// Sets the static HealthListFragment.refresh flag before the local write starts.
				HealthListFragment.refresh = true;
				TaskUtils.startTask(new LoadTask());
			}

		}
	};

	private class CheckExistingTask extends AsyncTask<Void, Void, Void> {

		/**
		 * May be null; updateExistingValues handles that by leaving all fields empty.
		 */
		private HealthModel hm;

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			// prefs.prefillHealth is passed to the lookup; a result with fromPrefill set triggers
			// the dated toast in updateExistingValues.
			hm = database.getHealthDetailByDate(accountId, beginTime,
					prefs.prefillHealth);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateExistingValues(hm);
			super.onPostExecute(result);
		}

	}

	@Override
	protected void onUnitsChange() {
		// Keeps later display and save conversions in step with the current unit setting.
		refreshMultiplier();
	}

	private void refreshMultiplier() {
		multiplier = prefs.metric ? 1.0f : 2.20462f;
	}
}
