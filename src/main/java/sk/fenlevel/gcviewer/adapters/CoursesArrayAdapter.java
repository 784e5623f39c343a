/*
 * Binds CourseModel items to rows showing the course name, a count and an activity-type icon whose
 * background is tinted with that type's color. All rows share one layout and every field is
 * rewritten on each call, so a recycled row carries nothing over from the course it showed before.
 */
package sk.fenlevel.gcviewer.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.CourseModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;

public class CoursesArrayAdapter extends ArrayAdapter<CourseModel> {
	private LayoutInflater li;

	public CoursesArrayAdapter(Context context, int textViewResourceId,
			List<CourseModel> objects) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = li.inflate(R.layout.item_course_list, null);
		}

		CourseModel c = getItem(position);

		TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
		nameTv.setText(c.name);

		TextView countTv = (TextView) view.findViewById(R.id.count_tv);
		countTv.setText(Integer.toString(c.num));

		ImageView iv = (ImageView) view.findViewById(R.id.category_iv);
		iv.setImageResource(CategoryUtils.getSportIconBlue(c.activityType));
		// SCREEN mode blends the type's color into the icon background, which relies on
		// category_iv having a background drawable in item_course_list.
		iv.getBackground().setColorFilter(
				CategoryUtils.getBackgroundColor(c.activityType),
				PorterDuff.Mode.SCREEN);

		return view;
	}

}
