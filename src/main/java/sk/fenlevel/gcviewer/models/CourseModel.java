/*
 * Course values built from three kinds of source JSON, written to the database and read back from
 * it.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseModel {

	public long id;
	public String name;
	public String activityType;
	public int num = 0;

	/**
	 * Returns null when there is no "course" key. Otherwise id comes from "key" and name from
	 * "display".
	 */
	public static final CourseModel fromJSON(JSONObject obj) throws JSONException {
		CourseModel cm = null;
		if (obj.has("course")) {
			JSONObject jo = obj.getJSONObject("course");
			cm = new CourseModel();
			cm.id = jo.getLong("key");
			cm.name = jo.getString("display");
		}
		return cm;
	}

	/**
	 * The id is the hash of location_name, so the same name always gives the same id.
	 */
	public static CourseModel fromSTJson(JSONObject obj) throws JSONException {
		CourseModel cm = null;
		if (obj.has("location_name")) {
			String courseName = obj.getString("location_name");
			cm = new CourseModel();
			cm.id = courseName.hashCode();
			cm.name = courseName;
		}
		return cm;
	}

	/**
	 * Builds the course from the activity's location rather than from obj, and returns null when
	 * location is null.
	 */
	public static CourseModel fromStravaJson(JSONObject obj, ActivityModel am) throws JSONException {
		CourseModel cm = null;
		if (am.location != null) {
			cm = new CourseModel();
			cm.id = am.location.hashCode();
			cm.name = am.location;
		}
		return cm;
	}

	/**
	 * Writes only id and name. activityType and num are filled in only by fromCursor.
	 */
	public ContentValues toDB() {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", name);
		return cv;
	}

	public static CourseModel fromCursor(Cursor cursor) {
		CourseModel cm = new CourseModel();
		cm.id = cursor.getLong(0);
		cm.name = cursor.getString(1);
		cm.activityType = cursor.getString(2);
		cm.num = cursor.getInt(3);
		return cm;
	}

}
