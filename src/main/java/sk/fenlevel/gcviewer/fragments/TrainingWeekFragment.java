/*
 * Renders one week of planned training steps as a vertical list of cards. Each card shows the
 * step's date, title and description on a gradient tinted by its workout type, and today's card is
 * highlighted in red. The caller supplies data through setItems, and the view is built once in
 * onCreateView and kept for reuse. Cards linked to a workout open WorkoutDetailActivity with the
 * account and prefs taken from the hosting activity.
 */
package sk.fenlevel.gcviewer.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.WorkoutDetailActivity;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;

public class TrainingWeekFragment extends Fragment {

	private int week;
	private ArrayList<TrainingStepModel> items;
	private View v;
	private DateFormat dateFormat;
	private LayoutInflater inflater;
	private TrainingModel tm;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The instance is retained across configuration changes, so items and the built view v
		// survive and are reused instead of rebuilt.
		setRetainInstance(true);
	}

	/**
	 * Must be called before the first onCreateView, because fillView reads items at that point.
	 */
	public void setItems(int week, ArrayList<TrainingStepModel> items,
			TrainingModel tm) {
		this.week = week;
		this.items = items;
		this.tm = tm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		ViewGroup parent;
		// A reused v may still sit in its previous container and must be detached before it is
		// returned again.
		if (v != null) {
			parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}

		// Cards are built only once; later calls return the cached view unchanged.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_training_week, null);
			fillView();
		}

		return v;
	}

	@SuppressLint("NewApi")
	private void fillView() {
		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity());
		LinearLayout week_ll = (LinearLayout) v.findViewById(R.id.week_ll);

		final int size = items.size();
		TrainingStepModel tim;
		LinearLayout.LayoutParams lp;
		RelativeLayout rl;
		long date;

		TextView date_tv, name_tv, description_tv;
		// Start of today in the default zone; a step counts as today only when its date equals
		// this exact millisecond value.
		long today = new DateTime().withMillisOfDay(0).getMillis();
		int[] colors;
		GradientDrawable gd;

		for (int i = 0; i < size; i++) {
			tim = items.get(i);

			rl = (RelativeLayout) inflater.inflate(
					R.layout.item_training_week, null);
			date_tv = (TextView) rl.findViewById(R.id.date_tv);
			date_tv.setText(dateFormat.format(new Date(tim.date)));
			date = tim.date;

			name_tv = (TextView) rl.findViewById(R.id.name_tv);
			description_tv = (TextView) rl.findViewById(R.id.description_tv);

			if (today == tim.date) {
				colors = new int[] { Color.RED, Color.RED };
				date_tv.setTextColor(Color.WHITE);
				name_tv.setTextColor(Color.WHITE);
				description_tv.setTextColor(Color.WHITE);
			} else {
				// Other days fade from the category's dark color to fully transparent white (alpha
				// 0).
				colors = new int[] {
						CategoryUtils
								.getBackgroundColorDark(tim.workoutType),
						0x00FFFFFF };
			}

			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gd.setCornerRadius(10f);
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				rl.setBackgroundDrawable(gd);
			} else {
				rl.setBackground(gd);
			}

			tim.processDescription();
			name_tv.setText(tim.title);
			description_tv.setText(tim.description);

			// Long.MIN_VALUE means no linked workout, so such cards get no click handler.
			if (tim.workoutId != Long.MIN_VALUE) {
				final long workoutId = tim.workoutId;
				rl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The hosting activity must implement both IPrefsProvider and
						// IAccountProvider.
						PrefsModel prefs = ((IPrefsProvider) getActivity())
								.getPrefs();
						long accountId = ((IAccountProvider) getActivity())
								.getAccountId();

						Intent intent = new Intent(getActivity(),
								WorkoutDetailActivity.class);
						intent.putExtra("accountId", accountId);
						intent.putExtra("prefs", prefs);
						intent.putExtra("workoutId", workoutId);

						startActivity(intent);
					}
				});
			}

			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = 5;

			week_ll.addView(rl, lp);
		}
	}
}
