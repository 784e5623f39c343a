/*
 * Holds one stored account. fromCursor copies columns 0 to 5 by position into the fields, and toDB
 * turns them back into named values for a write.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

public class AccountModel {

	public static final int TYPE_GARMIN = 0, TYPE_SPORTTRACKS = 1, TYPE_STRAVA = 2, TYPE_TCX = 3, TYPE_TRAININGPEAKS = 4, TYPE_NEW_ACCOUNT = 5;
	public static final long ACCOUNT_TCX = -1;

	public long id;
	public String name;
	public String password;
	public int type;
	public String extra;
	public String image;

	/**
	 * Column positions must follow id, name, password, type, extra, image in the query that
	 * produced the cursor.
	 */
	public static final AccountModel fromCursor(Cursor cursor) {
		AccountModel am = new AccountModel();
		am.id = cursor.getLong(0);
		am.name = cursor.getString(1);
		am.password = cursor.getString(2);
		am.type = cursor.getInt(3);
		am.extra = cursor.getString(4);
		am.image = cursor.getString(5);
		return am;
	}

	/**
	 * Leaves id out, so the row key is never part of the values written.
	 */
	public ContentValues toDB() {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("password", password);
		cv.put("type", type);
		cv.put("extra", extra);
		cv.put("image", image);
		return cv;
	}

}
