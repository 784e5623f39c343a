/*
 * Binds one activity model into a row of a FastAdapter list: sport icon on a category color, name,
 * a three-line date and a line of statistics. Which statistics appear depends on the list flags in
 * prefs, and a value still holding the Double.MIN_VALUE marker is left out. The row background
 * follows the item's selection state.
 */
package sk.fenlevel.gcviewer.adapterItem;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;

/**
 * Row of the activities list, showing the fields chosen in prefs
 */
public class ActivityItem extends AbstractItem<ActivityItem, ActivityItem.ViewHolder> {

	/**
	 * Month, day and year on separate lines, in the default locale and time zone; one instance
	 * serves all rows.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM\ndd\nyyyy");

	private final ActivityModel am;
	private final PrefsModel prefs;

	public ActivityItem(ActivityModel am, PrefsModel prefs) {
		this.am = am;
		this.prefs = prefs;
	}

	public ActivityModel getModel() {
		return am;
	}

	@Override
	public int getType() {
		// The layout id doubles as the view type, so all activity rows share one holder type.
		return R.layout.item_activity_list;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.item_activity_list;
	}

	@Override
	public ViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	@Override
	public void bindView(ViewHolder holder, List payloads) {
		super.bindView(holder, payloads);
		// Integer.MIN_VALUE marks a color not yet computed; the result is stored in the model so
		// later binds of the same activity reuse it.
		if (am.backgroundColor == Integer.MIN_VALUE) {
			am.backgroundColor = CategoryUtils.getBackgroundColor(am.activityType);
		}
		holder.category.setImageResource(CategoryUtils.getSportIconBlue(am.activityType));
		holder.category.setBackgroundColor(am.backgroundColor);
		holder.name.setText(am.name);
		holder.date.setText(dateFormat.format(new Date(am.beginTimeLong)));

		boolean metric = prefs.metric;
		ArrayList<String> parts = new ArrayList<String>();
		// A statistic is added only when its flag is on and the model holds a value, so the order
		// below is fixed.
		if (prefs.listDuration && am.duration != Double.MIN_VALUE) parts.add(FormatUtils.toDuration(am.duration));
		if (prefs.listDistance && am.distance != Double.MIN_VALUE) parts.add(FormatUtils.toDistance(am.distance, metric));
		if (prefs.listCalories && am.calories != Double.MIN_VALUE) parts.add(FormatUtils.toCal(am.calories));
		if (prefs.listActivePace && am.avgActivePace != Double.MIN_VALUE) parts.add(toPace(am.avgActivePace));
		if (prefs.listAvgPace && am.getPace() != Double.MIN_VALUE) parts.add(toPace(am.getPace()));
		if (prefs.listHR && am.avgHeartRate != Double.MIN_VALUE) parts.add(FormatUtils.toHeartRate(am.avgHeartRate));
		if (prefs.listCadence && am.avgCadence != Double.MIN_VALUE) parts.add(FormatUtils.toCadence(am.avgCadence));
		if (prefs.listAvgPower && am.avgPower != Double.MIN_VALUE) parts.add(FormatUtils.toPower(am.avgPower));
		if (prefs.listMaxPower && am.maxPower != Double.MIN_VALUE) parts.add(FormatUtils.toPower(am.maxPower));
		if (prefs.listAvgSpeed && am.avgSpeed != Double.MIN_VALUE) parts.add(FormatUtils.toSpeed(am.avgSpeed, metric));
		if (prefs.listAvgMovingSpeed && am.avgMovingSpeed != Double.MIN_VALUE) parts.add(FormatUtils.toSpeed(am.avgMovingSpeed, metric));
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			// Parts are joined by three spaces with none before the first, so parts A and B give
			// "A   B"; with no parts the line is empty.
			info.append(i == 0 ? "" : "   ").append(parts.get(i));
		}
		holder.info.setText(info);

		updateBackground(holder.itemView);
	}

	private String toPace(double pace) {
		// Swim paces use the short swim format, which takes no unit flag; other sports use metric
		// or imperial pace.
		return am.isSwim ? FormatUtils.toShortSwimPace(pace) : FormatUtils.toPace(pace, prefs.metric);
	}

	/**
	 * Highlights the row when it is selected
	 */
	public void updateBackground(View v) {
		// Run at the end of every bind so a recycled row drops the color of the item it showed
		// before.
		v.setBackgroundColor(isSelected() ? 0xffccccff : Color.TRANSPARENT);
	}

	protected static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView category;
		final TextView name, date, info;

		public ViewHolder(View view) {
			super(view);
			category = (ImageView) view.findViewById(R.id.category_iv);
			name = (TextView) view.findViewById(R.id.name_tv);
			date = (TextView) view.findViewById(R.id.date_tv);
			info = (TextView) view.findViewById(R.id.info_tv);
		}
	}
}
