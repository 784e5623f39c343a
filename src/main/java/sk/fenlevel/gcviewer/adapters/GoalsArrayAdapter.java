/*
 * Binds goal records to list rows, filling each row's text fields and a PercentGraph from one
 * GoalModel. Numbers are cut to whole values by format before display. The graph and the colour of
 * the remaining-days text both compare how far the goal's amount has progressed with how much of
 * its time has passed, so a row turns red when time runs ahead of progress.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.GoalModel;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.views.PercentGraph;

public class GoalsArrayAdapter extends ArrayAdapter<GoalModel> {

	private final Context context;
	private LayoutInflater li;
	private DateFormat dateFormat;
	private boolean active;

	/**
	 * Builds the inflater and a medium date format from the given context once, so each getView
	 * call reuses them instead of looking them up per row.
	 */
	public GoalsArrayAdapter(Context context, int textViewResourceId, List<GoalModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Reuses a recycled row when the list offers one, and inflates the goal row layout only
		// when there is none.
		if (convertView != null) view = convertView;
		else view = li.inflate(R.layout.item_goal_list, null);

		GoalModel model = getItem(position);

		TextView name = (TextView) view.findViewById(R.id.name_tv);
		name.setText(model.name);

		TextView info = (TextView) view.findViewById(R.id.info_tv);
		// The category label is looked up by the key "category_" plus the activity type, then
		// followed by the target and its unit.
		info.setText(LangUtils.getString("category_"+model.activityType, context)+": "+format(model.target)+" "+model.unit);

		TextView start = (TextView) view.findViewById(R.id.start_tv);
		start.setText(dateFormat.format(model.startDate.toDate().getTime()));

		TextView end = (TextView) view.findViewById(R.id.end_tv);
		end.setText(dateFormat.format(model.endDate.toDate().getTime()));

		TextView progress = (TextView) view.findViewById(R.id.progress_tv);
		progress.setText(format(model.progressAmount)+" / "+format(model.target)+" "+model.unit+" ("+model.progressPercent+"%)");

		TextView remaining = (TextView) view.findViewById(R.id.remaining_tv);
		remaining.setText(format(model.remainingDays)+" "+ context.getString(R.string.goals_remainingDays));
		// INVISIBLE rather than GONE keeps the row's layout the same height whether or not the
		// remaining-days text shows; it is shown only for an active goal with a non-zero remaining
		// amount.
		remaining.setVisibility(model.remainingAmount != 0 && model.isActive ? View.VISIBLE : View.INVISIBLE);

		// Share of the goal's days already elapsed, as a percent, computed from the elapsed and
		// remaining days; the graph draws it next to the amount percent.
		final double timePercent = (model.progressDays / (model.progressDays+model.remainingDays))*100;
		PercentGraph graph = (PercentGraph) view.findViewById(R.id.graph_pg);
		graph.setProgress(model.progressPercent, timePercent, model.isActive);

		// Red marks a goal whose elapsed-time percent is above its progress percent; otherwise the
		// text goes back to dark grey, which recycled rows need.
		if (timePercent > model.progressPercent) remaining.setTextColor(0xFFFF0000);
		else remaining.setTextColor(0xFF222222);
		return view;
	}

	/**
	 * Casting to int drops the fraction toward zero, so 12.9 becomes "12" and -3.7 becomes "-3".
	 */
	private String format(double input) {
		return Integer.toString((int) input);
	}

}
