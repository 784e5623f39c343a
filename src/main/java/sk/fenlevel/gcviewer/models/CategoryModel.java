/*
 * Builds a two-level category list from database rows, where a row whose name equals its subName
 * is the parent and any other row is a child under that parent name. processCount rolls child
 * counts into parents, adds a parent row where only a lone child exists, and sorts the list so
 * each parent comes before its children.
 */
package sk.fenlevel.gcviewer.models;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CategoryModel {

	public int num = 0;
	public String name;
	public String subName;

	public CategoryModel() {
	}

	/**
	 * num starts at -1 here, unlike the default constructor, which leaves it at 0.
	 */
	public CategoryModel(String name, String subName) {
		this.name = name;
		this.subName = subName;
		num = -1;
	}

	/**
	 * Column 0 is skipped, and name, subName and num are read from columns 1 to 3.
	 */
	public static final CategoryModel fromCursor(Cursor cursor) {
		CategoryModel cm = new CategoryModel();
		cm.name = cursor.getString(1);
		cm.subName = cursor.getString(2);
		cm.num = cursor.getInt(3);
		return cm;
	}

	/**
	 * For each child, its num is added to every other row whose subName equals the child's name,
	 * which is the parent row. For example, parent running with 3 and child trail with 2 leaves
	 * running at 5.
	 */
	public static final void processCount(ArrayList<CategoryModel> models) {
		int size = models.size();
		for (int i = 0; i < size; i++) {
			CategoryModel cm = models.get(i);
			if (!cm.name.equals(cm.subName)) {
				for (int j = 0; j < size; j++) {
					CategoryModel orig = models.get(j);
					if (i != j && orig.subName.equals(cm.name)) {
						orig.num += cm.num;
					}
				}
			}
		}

		// A parent row counts 1000 and a child counts 1 under its name, so a total of exactly 1
		// means one child with no parent.
		final HashMap<String, Integer> map = new HashMap<String, Integer>();

		for (int i = 0; i < size; i++) {
			CategoryModel cm = models.get(i);
			boolean equals = cm.name.equals(cm.subName);
			if (map.containsKey(cm.name)) {
				map.put(cm.name, map.get(cm.name) + (equals ? 1000 : 1));
			} else {
				map.put(cm.name, equals ? 1000 : 1);
			}
		}

		Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> pairs = it.next();
			int num = pairs.getValue();
			String cat = pairs.getKey();
			// Rows added here fall past the fixed size, so later passes do not revisit them.
			if (num == 1) {
				for (int j = 0; j < size; j++) {
					CategoryModel cm = models.get(j);
					if (cm.name.equals(cat)) {
						CategoryModel newModel = new CategoryModel();
						newModel.name = cm.name;
						newModel.subName = cm.name;
						newModel.num = cm.num;
						models.add(newModel);
					}
				}
			}
			it.remove();
		}

		// Sorts by name, then parent first, then children by subName.
		final Comparator<CategoryModel> compare = new Comparator<CategoryModel>() {
			@Override
			public int compare(CategoryModel lhs, CategoryModel rhs) {
				if (lhs.name.equals(rhs.name)) {
					if (lhs.name.equals(lhs.subName)) {
						return -1;
					} else if (rhs.name.equals(rhs.subName)) {
						return 1;
					} else {
						return lhs.subName.compareTo(rhs.subName);
					}
				} else {
					return lhs.name.compareTo(rhs.name);
				}
			}
		};
		Collections.sort(models, compare);
	}

}
