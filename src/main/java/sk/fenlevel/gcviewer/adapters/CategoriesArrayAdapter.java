/*
 * Binds CategoryModel items to list rows in one of two modes fixed at construction: a navigation
 * title row showing only the localized subcategory label, or a category row with label, count and
 * an icon shown only for top-level entries. Drop-down rows use their own layout with a
 * per-category background color and icon, and the four-argument getDropDownView lets callers leave
 * the background untouched. Every label is looked up through LangUtils with the key "category_"
 * plus subName. getAllCategs builds one static list of (name, subName) pairs, grouped so that each
 * group starts with its top-level entry, whose name equals its subName, followed by its
 * subcategories.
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

import java.util.ArrayList;
import java.util.List;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;

public class CategoriesArrayAdapter extends ArrayAdapter<CategoryModel> {
	private final Context context;
	private LayoutInflater li;
	/**
	 * Set only by the four-argument constructor; it picks the row layout in getView and never
	 * changes afterwards.
	 */
	private boolean inNavigation = false;
	/**
	 * Static, so every adapter instance and every caller of getAllCategs shares the same list; it
	 * stays null until the first getAllCategs call.
	 */
	private static ArrayList<CategoryModel> allCategs = null;

	/**
	 * With this constructor inNavigation stays false, so getView always builds category list rows.
	 */
	public CategoriesArrayAdapter(Context context, int textViewResourceId,
			List<CategoryModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CategoriesArrayAdapter(Context context, int textViewResourceId,
			List<CategoryModel> objects, boolean inNavigation) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.inNavigation = inNavigation;
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		CategoryModel cm = getItem(position);
		// Because inNavigation is fixed per instance and the adapter reports one view type, a
		// recycled convertView always comes from the same layout and can be reused without
		// checking.
		if (inNavigation) {
			if (convertView != null) {
				view = convertView;
			} else {
				view = li.inflate(R.layout.item_navigation_title, null);
			}
			TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
			// For subName "trail_running" the key is "category_trail_running".
			titleTv.setText(LangUtils.getString("category_" + (cm.subName),
					context));
		} else {
			if (convertView != null) {
				view = convertView;
			} else {
				view = li.inflate(R.layout.item_category_list, null);
			}
			TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
			nameTv.setText(LangUtils.getString("category_" + (cm.subName),
					context));
			TextView countTv = (TextView) view.findViewById(R.id.count_tv);
			// A num of -1 leaves the count blank; num 5 shows "5".
			countTv.setText(cm.num == -1 ? "" : Integer.toString(cm.num));

			ImageView iv = (ImageView) view.findViewById(R.id.category_iv);
			// Top-level entries such as ("running", "running") get the blue icon, with the
			// background tinted in SCREEN mode by the category color, which relies on category_iv
			// having a background drawable. Subcategories such as ("running", "trail_running")
			// hide the icon with INVISIBLE, which keeps its space so the labels stay aligned.
			if (cm.name.equals(cm.subName)) {
				iv.setImageResource(CategoryUtils.getSportIconBlue(cm.name));
				iv.getBackground().setColorFilter(
						CategoryUtils.getBackgroundColor(cm.name),
						PorterDuff.Mode.SCREEN);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/**
	 * When skipBack is false, the row background takes the parent category's color, top-level
	 * entries get the blue icon and subcategories the plain one. When skipBack is true, no
	 * background is set and the blue icon is always used.
	 */
	public View getDropDownView(int position, View convertView,
			ViewGroup parent, boolean skipBack) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = li.inflate(R.layout.item_category_navigation_list, null);
		}

		CategoryModel cm = getItem(position);

		if (!skipBack)
			view.setBackgroundColor(CategoryUtils.getBackgroundColor(cm.name));

		TextView tv = (TextView) view.findViewById(R.id.name_tv);
		tv.setText(LangUtils.getString("category_" + (cm.subName), context));

		ImageView iv = (ImageView) view.findViewById(R.id.category_iv);
		if (cm.name.equals(cm.subName) || skipBack)
			iv.setImageResource(CategoryUtils.getSportIconBlue(cm.name));
		else
			iv.setImageResource(CategoryUtils.getSportIcon(cm.name));
		return view;
	}

	/**
	 * The framework's drop-down entry point always applies the category background.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getDropDownView(position, convertView, parent, false);
	}

	/**
	 * Builds the list on the first call and afterwards returns the same mutable list, so a change
	 * a caller makes to it is seen by every later caller.
	 */
	public final static ArrayList<CategoryModel> getAllCategs() {
		if (allCategs == null) {

			allCategs = new ArrayList<CategoryModel>();
			allCategs.add(new CategoryModel("uncategorized", "uncategorized"));

			allCategs.add(new CategoryModel("running", "running"));
			allCategs.add(new CategoryModel("running", "street_running"));
			allCategs.add(new CategoryModel("running", "track_running"));
			allCategs.add(new CategoryModel("running", "trail_running"));
			allCategs.add(new CategoryModel("running", "treadmill_running"));

			allCategs.add(new CategoryModel("cycling", "cycling"));
			allCategs.add(new CategoryModel("cycling", "cyclocross"));
			allCategs.add(new CategoryModel("cycling", "downhill_biking"));
			allCategs.add(new CategoryModel("cycling", "indoor_cycling"));
			allCategs.add(new CategoryModel("cycling", "mountain_biking"));
			allCategs.add(new CategoryModel("cycling", "recumbent_cycling"));
			allCategs.add(new CategoryModel("cycling", "road_biking"));
			allCategs.add(new CategoryModel("cycling", "track_cycling"));

			allCategs.add(new CategoryModel("fitness_equipment",
					"fitness_equipment"));
			allCategs.add(new CategoryModel("fitness_equipment", "elliptical"));
			allCategs.add(new CategoryModel("fitness_equipment",
					"indoor_cardio"));
			allCategs.add(new CategoryModel("fitness_equipment",
					"indoor_rowing"));
			allCategs.add(new CategoryModel("fitness_equipment",
					"stair_climbing"));
			allCategs.add(new CategoryModel("fitness_equipment",
					"strength_training"));

			allCategs.add(new CategoryModel("hiking", "hiking"));

			allCategs.add(new CategoryModel("swimming", "swimming"));
			allCategs.add(new CategoryModel("swimming", "lap_swimming"));
			allCategs.add(new CategoryModel("swimming", "open_water_swimming"));

			allCategs.add(new CategoryModel("walking", "walking"));
			allCategs.add(new CategoryModel("walking", "casual_walking"));
			allCategs.add(new CategoryModel("walking", "speed_walking"));

			allCategs.add(new CategoryModel("transition", "transition"));
			allCategs.add(new CategoryModel("transition", "swimToBikeTransition"));
			allCategs.add(new CategoryModel("transition", "bikeToRunTransition"));
			allCategs.add(new CategoryModel("transition", "runToBikeTransition"));

			allCategs.add(new CategoryModel("motorcycling", "motorcycling"));

			allCategs.add(new CategoryModel("other", "other"));
			allCategs.add(new CategoryModel("other",
					"backcountry_skiing_snowboarding"));
			allCategs.add(new CategoryModel("other", "boating"));
			allCategs.add(new CategoryModel("other", "cross_country_skiing"));
			allCategs.add(new CategoryModel("other", "driving_general"));
			allCategs.add(new CategoryModel("other", "flying"));
			allCategs.add(new CategoryModel("other", "golf"));
			allCategs.add(new CategoryModel("other", "horseback_riding"));
			allCategs.add(new CategoryModel("other", "inline_skating"));
			allCategs.add(new CategoryModel("other", "mountaineering"));
			allCategs.add(new CategoryModel("other", "paddling"));
			allCategs.add(new CategoryModel("other",
					"resort_skiing_snowboarding"));
			allCategs.add(new CategoryModel("other", "rowing"));
			allCategs.add(new CategoryModel("other", "sailing"));
			allCategs.add(new CategoryModel("other", "skate_skiing"));
			allCategs.add(new CategoryModel("other", "skating"));
			allCategs.add(new CategoryModel("other", "snowmobiling"));
			allCategs.add(new CategoryModel("other", "snow_shoe"));
			allCategs.add(new CategoryModel("other", "stand_up_paddleboarding"));
			allCategs.add(new CategoryModel("other",
					"whitewater_rafting_kayaking"));
			allCategs.add(new CategoryModel("other", "wind_kite_surfing"));
		}
		return allCategs;
	}
}
