/*
 * Maps activity category names and numeric sport codes to drawable icons and background colors. It
 * also translates between the app's lowercase {category, subcategory} pairs and the names handled
 * by getSporttracksCategory, getStravaCategory and getTrainingPeaksCategory. The string-keyed icon
 * and color lookups accept null and fall back to 0 or opaque white. The name translations throw on
 * a null name and send unknown names to "other".
 */
package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.R;

public class CategoryUtils {
	/**
	 * Returns 0 for null or for any name outside the nine listed, so callers get no resource id
	 * rather than a fallback icon.
	 */
	public final static int getSportIcon(String category) {
		int ret = 0;
		if(category != null) {
			if(category.equals("cycling")) ret = R.drawable.ic_cycling;
			else if(category.equals("fitness_equipment")) ret = R.drawable.ic_fitness_equipment;
			else if(category.equals("hiking")) ret = R.drawable.ic_hiking;
			else if(category.equals("motorcycling")) ret = R.drawable.ic_motorcycling;
			else if(category.equals("running")) ret = R.drawable.ic_running;
			else if(category.equals("swimming")) ret = R.drawable.ic_swimming;
			else if(category.equals("transition")) ret = R.drawable.ic_transition;
			else if(category.equals("walking")) ret = R.drawable.ic_walking;
			else if(category.equals("other")) ret = R.drawable.ic_other;
		}
		return ret;
	}

	/**
	 * Uses the same nine names and the same 0 fallback as getSportIcon, with the blue drawables.
	 */
	public final static int getSportIconBlue(String category) {
		int ret = 0;
		if(category != null) {
			if(category.equals("cycling")) ret = R.drawable.ic_cycling_blue;
			else if(category.equals("fitness_equipment")) ret = R.drawable.ic_fitness_equipment_blue;
			else if(category.equals("hiking")) ret = R.drawable.ic_hiking_blue;
			else if(category.equals("motorcycling")) ret = R.drawable.ic_motorcycling_blue;
			else if(category.equals("running")) ret = R.drawable.ic_running_blue;
			else if(category.equals("swimming")) ret = R.drawable.ic_swimming_blue;
			else if(category.equals("transition")) ret = R.drawable.ic_transition_blue;
			else if(category.equals("walking")) ret = R.drawable.ic_walking_blue;
			else if(category.equals("other")) ret = R.drawable.ic_other_blue;
		}
		return ret;
	}

	/**
	 * Null or unknown categories keep opaque white.
	 */
	public final static int getBackgroundColor(String category) {
		int ret = 0xffffffff;
		if(category != null) {
			if(category.equals("cycling")) ret = 0xff00bcd4;
			else if(category.equals("fitness_equipment")) ret = 0xff9c27b0;
			else if(category.equals("hiking")) ret = 0xffff9800;
			else if(category.equals("motorcycling")) ret = 0xffcddc39;
			else if(category.equals("running")) ret = 0xfff44336;
			else if(category.equals("swimming")) ret = 0xff009688;
			else if(category.equals("transition")) ret = 0xff795548;
			else if(category.equals("walking")) ret = 0xffe91e63;
			else if(category.equals("other")) ret = 0xff607d8b;
		}
		return ret;
	}

	/**
	 * Uses the same keys and white fallback as getBackgroundColor, with a different palette.
	 */
	public final static int getBackgroundColorDark(String category) {
		int ret = 0xffffffff;
		if(category != null) {
			if(category.equals("cycling")) ret = 0xffb8b8ff;
			else if(category.equals("fitness_equipment")) ret = 0xff9bfff3;
			else if(category.equals("hiking")) ret = 0xfffffb9b;
			else if(category.equals("motorcycling")) ret = 0xffffd48e;
			else if(category.equals("running")) ret = 0xff9bffaf;
			else if(category.equals("swimming")) ret = 0xff9bc8ff;
			else if(category.equals("transition")) ret = 0xffd9d9d9;
			else if(category.equals("walking")) ret = 0xffffcbcb;
			else if(category.equals("other")) ret = 0xffff9bf7;
		}
		return ret;
	}

	/**
	 * Codes 2–5 get specific icons, and every other value, including 0 and 1, takes the default
	 * branch. Its first position in the switch does not change which values it matches.
	 */
	public static int getSportIconBlue(int category) {
		int ret = 0;
		switch(category) {
		default: ret = R.drawable.ic_other_blue; break;
		case 2: ret = R.drawable.ic_running_blue; break;
		case 3: ret = R.drawable.ic_cycling_blue; break;
		case 4: ret = R.drawable.ic_triathlon_blue; break;
		case 5: ret = R.drawable.ic_swimming_blue; break;
		}
		return ret;
	}

	/**
	 * Uses the same code table as the int getSportIconBlue, with the plain drawables.
	 */
	public static int getSportIcon(int category) {
		int ret = 0;
		switch(category) {
		default: ret = R.drawable.ic_other; break;
		case 2: ret = R.drawable.ic_running; break;
		case 3: ret = R.drawable.ic_cycling; break;
		case 4: ret = R.drawable.ic_triathlon; break;
		case 5: ret = R.drawable.ic_swimming; break;
		}
		return ret;
	}

	/**
	 * Only the text before the first ":" is matched, e.g. "Running:Trail" gives
	 * {"running","running"} and "Skating" gives {"other","inline_skating"}. Interning lets ==
	 * compare against the literals, which Java interns. A null category throws from split.
	 */
	public static String[] getSporttracksCategory(String category) {
		String[] sts = category.split(":");
		String[] ret;
		sts[0] = sts[0].intern();
		if(sts[0] == "Cycling") ret = new String[] { "cycling", "cycling" };
		else if(sts[0] == "Hiking") ret = new String[] { "hiking", "hiking" };
		else if(sts[0] == "Rowing") ret = new String[] { "other", "rowing" };
		else if(sts[0] == "Running") ret = new String[] { "running", "running" };
		else if(sts[0] == "Skating") ret = new String[] { "other", "inline_skating" };
		else if(sts[0] == "Skiing") ret = new String[] { "other", "backcountry_skiing_snowboarding" };
		else if(sts[0] == "Swimming") ret = new String[] { "swimming", "swimming" };
		else if(sts[0] == "Walking") ret = new String[] { "walking", "walking" };
		else if(sts[0] == "Gym") ret = new String[] { "fitness_equipment", "fitness_equipment" };
		else ret = new String[] { "other", "other" };
		return ret;
	}

	/**
	 * Inverse of the mapping above; a null categ throws from intern. subcateg is read only when
	 * categ is "other", and must then be non-null. ("other","rowing") gives "Rowing", and "other"
	 * with an unlisted subcategory gives "Other".
	 */
	public static String getSporttracksCategory(String categ, String subcateg) {
		String ret;
		categ = categ.intern();
		if(categ == "cycling") ret = "Cycling";
		else if(categ == "hiking") ret = "Hiking";
		else if(categ == "other" && subcateg.equals("rowing")) ret = "Rowing";
		else if(categ == "running") ret = "Running";
		else if(categ == "other" && subcateg.equals("inline_skating")) ret = "Skating";
		else if(categ == "other" && subcateg.equals("backcountry_skiing_snowboarding")) ret = "Skiing";
		else if(categ == "swimming") ret = "Swimming";
		else if(categ == "walking") ret = "Walking";
		else if(categ == "fitness_equipment") ret = "Gym";
		else ret = "Other";
		return ret;
	}

	/**
	 * Matching is exact and case-sensitive. Several types share one pair: InlineSkate and
	 * RollerSki both give {"other","inline_skating"}, and unlisted types give {"other","other"}.
	 */
	public static String[] getStravaCategory(String category) {
		String[] ret;
		category = category.intern();
		if(category == "Ride") ret = new String[] { "cycling", "cycling" };
		else if(category == "Run") ret = new String[] { "running", "running" };
		else if(category == "Swim") ret = new String[] { "swimming", "swimming" };
		else if(category == "Hike") ret = new String[] { "hiking", "hiking" };
		else if(category == "Walk") ret = new String[] { "walking", "walking" };
		else if(category == "NordicSki") ret = new String[] { "other", "resort_skiing_snowboarding" };
		else if(category == "AlpineSki") ret = new String[] { "other", "cross_country_skiing" };
		else if(category == "BackcountrySki") ret = new String[] { "other", "backcountry_skiing_snowboarding" };
		else if(category == "IceSkate") ret = new String[] { "other", "skate_skiing" };
		else if(category == "InlineSkate") ret = new String[] { "other", "inline_skating" };
		else if(category == "Kitesurf") ret = new String[] { "other", "wind_kite_surfing" };
		else if(category == "RollerSki") ret = new String[] { "other", "inline_skating" };
		else if(category == "Windsurf") ret = new String[] { "other", "wind_kite_surfing" };
		else if(category == "Workout") ret = new String[] { "fitness_equipment", "fitness_equipment" };
		else if(category == "Snowboard") ret = new String[] { "other", "resort_skiing_snowboarding" };
		else if(category == "Snowshoe") ret = new String[] { "other", "snow_shoe" };
		else ret = new String[] { "other", "other" };
		return ret;
	}

	/**
	 * "MTB" keeps the main category but refines the subcategory, giving
	 * {"cycling","mountain_biking"}. A null name throws from intern.
	 */
	public static String[] getTrainingPeaksCategory(String category) {
		String[] ret;
		category = category.intern();
		if(category == "Bike") ret = new String[] { "cycling", "cycling" };
		else if(category == "Run") ret = new String[] { "running", "running" };
		else if(category == "Walk") ret = new String[] { "walking", "walking" };
		else if(category == "Swim") ret = new String[] { "swimming", "swimming" };
		else if(category == "MTB") ret = new String[] { "cycling", "mountain_biking" };
		else if(category == "XC-Ski") ret = new String[] { "other", "cross_country_skiing" };
		else if(category == "Rowing") ret = new String[] { "other", "rowing" };
		else if(category == "Strength") ret = new String[] { "fitness_equipment", "fitness_equipment" };
		else ret = new String[] { "other", "other" };
		return ret;
	}
}
