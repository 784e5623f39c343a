/*
 * Groups activities by activityType, counting them and summing distance and duration. Values equal
 * to Double.MIN_VALUE are skipped as unset. The groups are sorted by count, largest first, and a
 * total row is put at index 0.
 */
package sk.fenlevel.gcviewer.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CategoryStatsModel {

	public String activityType;
	public int num = 0;
	public double distance = 0;
	public double time = 0;

	/**
	 * Puts the larger num first.
	 */
	private static Comparator<CategoryStatsModel> comparator = new Comparator<CategoryStatsModel>() {
		@Override
		public int compare(CategoryStatsModel lhs, CategoryStatsModel rhs) {
			if (lhs.num > rhs.num)
				return -1;
			return 1;
		}
	};

	public static final ArrayList<CategoryStatsModel> processCount(ArrayList<ActivityModel> models) {
		final HashMap<String, CategoryStatsModel> map = new HashMap<String, CategoryStatsModel>();

		int size = models.size();
		for (int i = 0; i < size; i++) {
			ActivityModel am = models.get(i);
			CategoryStatsModel item;
			if (!map.containsKey(am.activityType)) {
				item = new CategoryStatsModel();
				item.activityType = am.activityType;
				map.put(am.activityType, item);
			} else {
				item = map.get(am.activityType);
			}

			item.num++;
			if (am.distance != Double.MIN_VALUE)
				item.distance += am.distance;
			if (am.duration != Double.MIN_VALUE)
				item.time += am.duration;
		}

		ArrayList<CategoryStatsModel> csm = new ArrayList<CategoryStatsModel>(map.values());
		Collections.sort(csm, comparator);

		// The total row keeps activityType null and sums every group. An empty input list still
		// returns a list that holds this zero total.
		CategoryStatsModel model = new CategoryStatsModel();
		for (int i = 0; i < csm.size(); i++) {
			CategoryStatsModel item = csm.get(i);
			model.distance += item.distance;
			model.time += item.time;
			model.num += item.num;
		}
		csm.add(0, model);

		return csm;
	}

}
