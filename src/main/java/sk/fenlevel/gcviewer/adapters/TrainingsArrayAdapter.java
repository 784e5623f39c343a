/*
 * Binds training plans to list rows that show name, date span, length in weeks, workouts per week,
 * a sport icon and a progress percent. The isActiveType code picks the row style: 1 shows the
 * normal icon with no progress, 2 shows "100%", and any other value shows how much of the plan's
 * time has passed. The pro label is hidden when Config.PRO is set.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.Config;

public class TrainingsArrayAdapter extends ArrayAdapter<TrainingModel> {

	private final Context context;
	private LayoutInflater li;
	private DateFormat dateFormat;

	public TrainingsArrayAdapter(Context context, int resource, List<TrainingModel> objects) {
		super(context, resource, objects);
		this.context = context;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	@Override
	public long getItemId(int pos) {
		// Row ids are the plan's parentPlanId instead of the position.
		return getItem(pos).parentPlanId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? li.inflate(R.layout.item_training_list, null) : convertView;
		TrainingModel model = getItem(position);

		TextView name = (TextView) view.findViewById(R.id.name_tv);
		name.setText(model.name);

		TextView schedule = (TextView) view.findViewById(R.id.schedule_tv);
		// startDate and endDate are epoch milliseconds, formatted in the device's short date
		// style.
		schedule.setText(dateFormat.format(new Date(model.startDate)) + " - " + dateFormat.format(new Date(model.endDate)));

		TextView info = (TextView) view.findViewById(R.id.info_tv);
		info.setText(model.durationWeeks + " " + context.getString(R.string.training_numWeeks) + ", " + model.avgWeeklyWorkouts + " " + context.getString(R.string.training_workoutsPerWeek));

		TextView pro = (TextView) view.findViewById(R.id.pro_tv);
		pro.setVisibility((Config.PRO) ? View.GONE : View.VISIBLE);

		TextView progress = (TextView) view.findViewById(R.id.progress_tv);

		ImageView image = (ImageView) view.findViewById(R.id.category_iv);
		// Type 1 uses the normal sport icon and hides the progress text; other types use the blue
		// icon and show a percent.
		if (model.isActiveType == 1) {
			image.setImageResource(CategoryUtils.getSportIcon(model.type));
			progress.setVisibility(View.GONE);
		}
		else {
			progress.setVisibility(View.VISIBLE);
			image.setImageResource(CategoryUtils.getSportIconBlue(model.type));
			if (model.isActiveType == 2) progress.setText("100%");
			else {
				long currTime = new DateTime().getMillis();
				// The float cast avoids long division, so partial progress survives. Example: a
				// plan from day 0 to day 10 read on day 4 gives round(100 * 0.4) = 40. Times
				// before the start or after the end give values below 0 or above 100.
				int per = Math.round(100 * ((float) (currTime - model.startDate) / (model.endDate - model.startDate)));
				progress.setText(per + "%");
			}
		}

		return view;
	}

}
