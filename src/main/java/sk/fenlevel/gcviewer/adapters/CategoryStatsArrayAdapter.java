/*
 * Shows one row of statistics per activity type: a sport icon, a text line of distance and
 * duration, and a count. Distance units follow the metric flag, which only setPrefs fills in;
 * until setPrefs is called it stays false, so distances are formatted as non-metric.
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
import sk.fenlevel.gcviewer.models.CategoryStatsModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;

public class CategoryStatsArrayAdapter extends
		ArrayAdapter<CategoryStatsModel> {
	private LayoutInflater li;
	private PrefsModel prefs;
	/**
	 * A copy of prefs.metric taken when setPrefs runs; later changes to the prefs object are not
	 * seen until setPrefs is called again.
	 */
	private boolean metric;

	public CategoryStatsArrayAdapter(Context context, int textViewResourceId,
			List<CategoryStatsModel> objects) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setPrefs(PrefsModel prefs) {
		this.prefs = prefs;
		// Does not call notifyDataSetChanged, so rows already on screen keep their old units until
		// they are redrawn.
		metric = prefs.metric;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_category_stats_list, null);
		}

		CategoryStatsModel csm = getItem(position);

		ImageView iv = (ImageView) convertView.findViewById(R.id.category_iv);
		iv.setImageResource(CategoryUtils.getSportIconBlue(csm.activityType));
		// A null activityType hides the icon, even though an icon resource is still set for it
		// just above.
		iv.setVisibility(csm.activityType == null ? View.INVISIBLE
				: View.VISIBLE);

		TextView info = (TextView) convertView.findViewById(R.id.info_tv);
		// Distance and duration are joined by a single space into one text line.
		info.setText(FormatUtils.toDistance(csm.distance, metric) + " "
				+ FormatUtils.toDuration(csm.time));

		TextView num = (TextView) convertView.findViewById(R.id.count_tv);
		num.setText(Integer.toString(csm.num));

		return convertView;
	}

}
