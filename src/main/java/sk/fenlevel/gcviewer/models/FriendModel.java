/*
 * Holds one friend of an account. fromJSON parses a friend from JSON, and toDB and fromCursor
 * store and load the same six columns. Profile details and totals are fields that none of these
 * methods fill in.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendModel {

	public long userId;
	public String username;
	public String name;
	public String location;
	public String image;
	public long accountId;
	public double height;
	public double weight;
	public Date birthDate;
	public double activityClass;
	public String gender;
	public double vo2Max;

	/**
	 * Totals start at the MIN_VALUE sentinels, which mark them as not yet known.
	 */
	public int totalActivities = Integer.MIN_VALUE;
	public double totalCalories = Double.MIN_VALUE;
	public double totalDistance = Double.MIN_VALUE;
	public double totalDuration = Double.MIN_VALUE;
	public double totalElevationGain = Double.MIN_VALUE;

	/**
	 * Only identity and display fields are written. Height, weight, birthDate, activity class,
	 * gender, vo2Max and the totals are not stored.
	 */
	public ContentValues toDB() {
		ContentValues cv = new ContentValues();
		cv.put("username", username);
		cv.put("name", name);
		cv.put("location", location);
		cv.put("image", image);
		cv.put("userId", userId);
		cv.put("accountId", accountId);
		return cv;
	}

	/**
	 * Reads columns 0 to 5 by position, in the same order as the keys in toDB.
	 */
	public static final FriendModel fromCursor(Cursor cursor) {
		FriendModel am = new FriendModel();
		am.username = cursor.getString(0);
		am.name = cursor.getString(1);
		am.location = cursor.getString(2);
		am.image = cursor.getString(3);
		am.userId = cursor.getLong(4);
		am.accountId = cursor.getLong(5);
		return am;
	}

	/**
	 * userId and displayName are required and throw JSONException when missing. isNull is true for
	 * both an absent key and a JSON null, so either one leaves name, location or image null.
	 */
	public static final FriendModel fromJSON(JSONObject jo) throws JSONException {
		FriendModel am;
		am = new FriendModel();
		am.userId = jo.getLong("userId");
		am.username = jo.getString("displayName");
		if (!jo.isNull("fullName"))
			am.name = jo.getString("fullName");
		if (!jo.isNull("location"))
			am.location = jo.getString("location");
		if (!jo.isNull("profileImageUrlSmall"))
			am.image = jo.getString("profileImageUrlSmall");
		return am;
	}

}
