/*
 * Binds saved workouts to list rows that show the workout name and a blue sport icon for its
 * activity type. The pro label is hidden when Config.PRO is set and shown otherwise. Row ids come
 * from each workout's own id, so a row's id stays the same when the list is reordered.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.WorkoutModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.Config;

public class WorkoutsArrayAdapter extends ArrayAdapter<WorkoutModel> {

	private LayoutInflater li;

	public WorkoutsArrayAdapter(Context context, int resource, List<WorkoutModel> objects) {
		super(context, resource, objects);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int pos) {
		return getItem(pos).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one, and inflates the workout row layout otherwise.
		View view = (convertView == null) ? li.inflate(R.layout.item_workout_list, null) : convertView;
		WorkoutModel model = getItem(position);

		TextView name = (TextView) view.findViewById(R.id.name_tv);
		name.setText(model.name);

		TextView pro = (TextView) view.findViewById(R.id.pro_tv);
		// Visibility is set on every call, because a recycled row keeps whatever state it had
		// before.
		pro.setVisibility((Config.PRO) ? View.GONE : View.VISIBLE);

		ImageView image = (ImageView) view.findViewById(R.id.category_iv);
		image.setImageResource(CategoryUtils.getSportIconBlue(model.activityType));

		return view;
	}

}
