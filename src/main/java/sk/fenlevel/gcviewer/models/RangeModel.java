/*
 * Describes color ranges in one of two forms. The first is a single row with min, max and color,
 * read from JSON or a cursor and written by toDB. The second, built by toModel, is a lookup table
 * packed into parallel arrays. getColor needs the table form, because only toModel fills ranges,
 * colors and rangeSize.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RangeModel {
	public long id;
	
	public double min, max;
	public int color;
	
	public int type;
	public long accountId;
	
	private double[] ranges;
	private int[] colors;
	private int rangeSize;

	public static RangeModel fromJSON(JSONObject obj) throws JSONException{
		RangeModel rm = new RangeModel();
		
		rm.max = obj.getDouble("rangeMax");
		rm.min = obj.getDouble("rangeMin");
		rm.color = Color.parseColor(obj.getString("rangeColor"));
		
		return rm;
	}
	
	/**
	 * Expects the cursor's first three columns to be min, max and color, in that order.
	 */
	public final static RangeModel fromCursor(Cursor c){
		RangeModel rm = new RangeModel();
		
		rm.min = c.getDouble(0);
		rm.max = c.getDouble(1);		
		rm.color = c.getInt(2);
		
		return rm;
	}
	
	public ContentValues toDB(){
		ContentValues cv = new ContentValues();

		cv.put("type", type);
		cv.put("min", min);
		cv.put("max", max);
		cv.put("color", color);
		cv.put("accountId", accountId);
		
		return cv;
	}
	
	/**
	 * Stores range i in ranges[2i] and ranges[2i+1], with its color in colors[i]. An empty list
	 * returns null instead of an empty table.
	 */
	public static RangeModel toModel(ArrayList<RangeModel> models){
		if (models.size() == 0)
			return null;
		
		RangeModel rm = new RangeModel();
		
		int size = models.size();
		RangeModel currItem;
		
		rm.ranges = new double[size*2];
		rm.colors = new int[size];
		
		for(int i = 0; i < size; i++){
			currItem = models.get(i);
			
			rm.ranges[i*2] = currItem.min;
			rm.ranges[i*2+1] = currItem.max;
			rm.colors[i] = currItem.color;
		}
		
		rm.rangeSize = size;
		
		return rm;
	}
	
	/**
	 * Returns the color of the first range where min <= value < max, in list order. With ranges
	 * [0,10) and [10,20), the value 25 falls outside both and gets the last color, while -1 gets
	 * the first.
	 */
	public int getColor(double value){
		for(int i = 0; i < rangeSize; i++){
			if (value >= ranges[i*2] && value < ranges[i*2+1]){				
				return colors[i];
			}
		}
		
		if (value < ranges[0]){
			return colors[0];
		} else {
			return colors[rangeSize-1];
		}
	}
}
