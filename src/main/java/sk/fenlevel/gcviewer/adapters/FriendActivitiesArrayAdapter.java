/*
 * Binds friends' activities to rows showing a tinted sport icon, the activity name, an info line
 * with the friend's name, distance and duration, a stacked date, and a pro label. Distance units
 * are read from prefs.metric once, in the constructor. Item ids come from each activity's own id.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.FriendActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class FriendActivitiesArrayAdapter extends
		ArrayAdapter<FriendActivityModel> {
	private LayoutInflater li;
	private boolean metric;
	private SimpleDateFormat dateFormat;
	private final PrefsModel prefs;

	public FriendActivitiesArrayAdapter(Context context,
			int textViewResourceId, List<FriendActivityModel> objects, PrefsModel prefs) {
		super(context, textViewResourceId, objects);
		this.prefs = prefs;
		metric = prefs.metric;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stacks the month abbreviation, the two-digit day and the four-digit year on separate
		// lines, using the default locale.
		dateFormat = new SimpleDateFormat("MMM\ndd\nyyyy");
	}

	@Override
	public long getItemId(int position) {
		// List callbacks receive the activity id, not the row position.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = li.inflate(R.layout.item_friend_activity_list, null);
		}

		FriendActivityModel cm = getItem(position);

		ImageView iv = (ImageView) view.findViewById(R.id.category_iv);
		iv.setImageResource(CategoryUtils.getSportIconBlue(cm.activityType));
		// Relies on category_iv having a background drawable, which is tinted with the activity
		// type's color.
		iv.getBackground().setColorFilter(
				CategoryUtils.getBackgroundColor(cm.activityType),
				PorterDuff.Mode.SCREEN);

		TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
		nameTv.setText(cm.name);

		TextView infoTv = (TextView) view.findViewById(R.id.info_tv);
		// Formats as "(friend name) distance   duration", with three spaces before the duration.
		infoTv.setText("(" + cm.friendName + ") "
				+ FormatUtils.toDistance(cm.distance, metric) + "   "
				+ FormatUtils.toDuration(cm.duration));

		TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
		// startDateLong is read as epoch milliseconds.
		dateTv.setText(dateFormat.format(new Date(cm.startDateLong)));

		TextView proTv = (TextView) view.findViewById(R.id.pro_tv);
		// The label is hidden in PRO builds and on the first row; in a non-PRO build, every row
		// from position 1 onwards shows it.
		proTv.setVisibility(Config.PRO || position == 0 ? View.GONE : View.VISIBLE);

		return view;
	}

}
