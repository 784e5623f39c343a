/*
 * Carries one zone row between the database and the app. toDB writes six named columns, while
 * fromCursor reads five by position (type, category, floor, ceiling, pos) and leaves accountId at
 * 0.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

public class ZoneModel {
   public int type;

   public String category;

   public int floor;

   public int ceiling;

   public int pos;

   public long accountId;

   public ContentValues toDB() {
      ContentValues cv = new ContentValues();
      cv.put("type", this.type);
      cv.put("category", this.category);
      cv.put("floor", this.floor);
      cv.put("ceiling", this.ceiling);
      cv.put("pos", this.pos);
      cv.put("accountId", this.accountId);

      return cv;
   }

   public static final ZoneModel fromCursor(Cursor c) {
      ZoneModel rm = new ZoneModel();
      rm.type = c.getInt(0);
      rm.category = c.getString(1);
      rm.floor = c.getInt(2);
      rm.ceiling = c.getInt(3);
      rm.pos = c.getInt(4);

      return rm;
   }
}
