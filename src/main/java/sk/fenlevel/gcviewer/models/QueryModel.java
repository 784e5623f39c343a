/*
 * Builds a SQL selection string, its bound arguments and a sort clause for a query run elsewhere.
 * Each condition sits at the same index in three parallel lists: fields holds its key, query its
 * SQL fragment, and params its bound value, or an empty string when the values are written into
 * the fragment itself. query() joins every fragment with AND, and params() returns the non-empty
 * values in order so they line up with the ? placeholders. The model is passed as a Parcelable,
 * and the copy constructor clones the three lists so a copy can be edited without touching its
 * source.
 */
package sk.fenlevel.gcviewer.models;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;

public class QueryModel implements Parcelable {

	/**
	 * Index i of query, params and fields always describes one condition; every add and remove
	 * here touches all three lists.
	 */
	ArrayList<String> query = new ArrayList<String>();
	ArrayList<String> params = new ArrayList<String>();
	ArrayList<String> fields = new ArrayList<String>();
	String sortOn = "beginTime";
	String sortBy = "DESC";

	public QueryModel() {
		
	}	

	/**
	 * Reads in exactly the order writeToParcel writes: query, params, fields, sortOn, sortBy.
	 */
	public QueryModel(Parcel p){
		p.readStringList(query);
		p.readStringList(params);
		p.readStringList(fields);
		sortOn = p.readString();
		sortBy = p.readString();
	}
	
	/**
	 * clone copies each list but shares the String elements, which are immutable, so later edits
	 * to this copy leave src unchanged.
	 */
	public QueryModel(QueryModel src){
		query = (ArrayList<String>)src.query.clone();
		params = (ArrayList<String>)src.params.clone();
		fields = (ArrayList<String>)src.fields.clone();
		sortOn = src.sortOn;
		sortBy = src.sortBy;
	}
	
	/**
	 * Uses the first condition for key and returns Long.MIN_VALUE if there is none. Long.parseLong
	 * throws NumberFormatException when that condition keeps its values inline and so has an empty
	 * param.
	 */
	public long getLong(String key){
		int index = fields.indexOf(key);
		
		if (index == -1)
			return Long.MIN_VALUE;
		
		return Long.parseLong(params.get(index));
	}
	
	public String getString(String key){
		int index = fields.indexOf(key);
		
		if (index == -1)
			return null;
		
		return params.get(index);
	}

	/**
	 * Writes the values straight into the fragment: in("id", {3, 7}) gives "id IN (3,7)" with an
	 * empty param. A null or empty array adds nothing.
	 */
	public QueryModel in(String key, long[] vals){
		if (vals == null || vals.length == 0)
			return this;
		
		fields.add(key);
		params.add("");
		
		String[] ds = new String[vals.length];
		
		for(int i = 0; i < vals.length; i++)
			ds[i] = Long.toString(vals[i]);

		query.add(key+" IN ("+TextUtils.join(",", ds)+")");

		return this;
	}
	
	/**
	 * Removes every condition with this key; indexOf is called again after each removal because
	 * the later indices shift down.
	 */
	public QueryModel remove(String key){
		
		try {
			while (fields.indexOf(key) != -1){
				int index = fields.indexOf(key);
				
				fields.remove(index);
				query.remove(index);
				params.remove(index);
			}
		} catch(IndexOutOfBoundsException e){
			
		}
		return this;
	}
	
	/** Removes only the conditions of key that carry no param (written into the query, like the text filter's years). */
	public QueryModel removeUnbound(String key){
		// Walks backwards so that removing index i does not shift the entries still to be checked.
		for (int i = fields.size() - 1; i >= 0; i--){
			if (fields.get(i).equals(key) && params.get(i).length() == 0){
				fields.remove(i);
				query.remove(i);
				params.remove(i);
			}
		}
		return this;
	}
	
	/**
	 * Replaces any earlier conditions on key with two placeholders. For example, between("t", 10,
	 * 20) yields "t >= ?" and "t <= ?" with params "10" and "20". A bound of Long.MIN_VALUE is
	 * dropped by addParam, which leaves a one-sided range.
	 */
	public QueryModel between(String key, long minVal, long maxVal){

		remove(key);
		
		addParam(key, minVal, ">=");	// minVal
		addParam(key, maxVal, "<=");	// maxVal			
		
		return this;
	}

	public QueryModel between(String key, double minVal, double maxVal){

		remove(key);
		
		addParam(key, minVal, ">=");	// minVal
		addParam(key, maxVal, "<=");	// maxVal			
		
		return this;
	}
	
	/**
	 * Inlines each pair as "(key >= min AND key <= max)" and joins the pairs with operator. The
	 * Longs become doubles, so lists [1] and [5] give "(k >= 1.0 AND k <= 5.0)". Unlike the other
	 * between methods, this one keeps existing conditions on key.
	 */
	public QueryModel between(String key, ArrayList<Long> minVals, ArrayList<Long> maxVals, String operator){
		if (minVals == null || minVals.size() == 0 || maxVals == null || maxVals.size() == 0 || minVals.size() != maxVals.size())
			return this;
		
		ArrayList<String> prms = new ArrayList<String>();
		double minVal, maxVal;
		
		for(int i = 0; i < minVals.size(); i++){
			minVal = minVals.get(i);
			maxVal = maxVals.get(i);
			
			if (minVal == Double.MIN_VALUE || maxVal == Double.MIN_VALUE)
				continue;
			
			prms.add("("+key+" >= "+minVal+" AND "+key+" <= "+maxVal+")");
		}
		
		if (prms.size() == 0)
			return this;
		
		fields.add(key);
		params.add("");
		query.add(TextUtils.join(" "+operator+" ", prms));
		
		return this;
	}
	
	/**
	 * Pairs operators.get(i) with vals.get(i), so vals needs at least as many entries as
	 * operators. For example, [">", "<"] with [2.0, 9.0] and "AND" gives "k > 2.0 AND k < 9.0".
	 */
	public QueryModel addLimits(String key, ArrayList<String> operators, ArrayList<Double> vals, String operator){

		if (operators == null || operators.size() == 0)
			return this;
		
		ArrayList<String> prms = new ArrayList<String>();
		
		double val;
		String op;
		for(int i = 0; i < operators.size(); i++){
			val = vals.get(i);
			op = operators.get(i);
			
			if (val == Double.MIN_VALUE)
				continue;
			
			prms.add(key+" "+op+" "+val);
		}
		
		if (prms.size() == 0)
			return this;
		
		fields.add(key);
		params.add("");		
		query.add(TextUtils.join(" "+operator+" ", prms));				
		
		return this;
	}
	
	/**
	 * A null or empty value removes all conditions on key, and a missing key gets a new "="
	 * placeholder. An existing key has only its first param changed and keeps that condition's
	 * operator.
	 */
	public QueryModel replace(String key, String value){
		int index = fields.indexOf(key);

		if (value == null || value.length() == 0)
			remove(key);
		else if (index == -1)
			addParam(key, value);
		else 
			params.set(index, value);
		
		return this;
	}
	
	public QueryModel replace(String key, long value){
		return replace(key, Long.toString(value));
	}
	
	/**
	 * A null or empty value adds nothing, so no placeholder is left without a param.
	 */
	public QueryModel addParam(String key, String value, String operator){		
		if (value == null || value.length() == 0)
			return this;
				
		fields.add(key);
		query.add(key+" "+operator+" ?");
		params.add(value);
		
		return this;
	}
	public QueryModel addParam(String key, String value){
		return addParam(key, value, "=");
	}

	/**
	 * Long.MIN_VALUE stands for no value and adds nothing.
	 */
	public QueryModel addParam(String key, long value, String operator){
		if (value == Long.MIN_VALUE)
			return this;
			
		fields.add(key);
		query.add(key+" "+operator+" ?");
		params.add(Long.toString(value));

		return this;
	}
	public QueryModel addParam(String key, long value){
		return addParam(key, value, "=");
	}
	
	public QueryModel addParam(String key, double value, String operator){
		if (value == Double.MIN_VALUE)
			return this;
			
		fields.add(key);
		query.add(key+" "+operator+" ?");
		params.add(Double.toString(value));

		return this;
	}
	public QueryModel addParam(String key, double value){
		return addParam(key, value, "=");
	}
	
	@SuppressLint("NewApi")
	public QueryModel addLikeParam(String key, String like){
		ArrayList<String> val = new ArrayList<String>();
		val.add(like);
		return addLikeParam(key, val, "AND");
	}
	
	@SuppressLint("NewApi")
	public QueryModel addLikeParam(String key, ArrayList<String> likes, String operator){
		if (likes == null || likes.size() == 0)
			return this;

		ArrayList<String> prms = new ArrayList<String>();
		String like;
		for(int i = 0; i < likes.size(); i++){
			like = likes.get(i);
			
			if (like.length() == 0)
				continue;
			
			// NFD splits accented letters into a base letter plus combining marks, and dropping
			// non-ASCII characters removes the marks, so "é" becomes "e". On older API levels the
			// text is used unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				like = Normalizer.normalize(like, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			
			// quotes are doubled so the value stays inside the SQL literal
			prms.add(key+" LIKE '%"+like.replace("'", "''")+"%'");
		}
		
		if (prms.size() == 0)
			return this;
			
		fields.add(key);
		params.add("");
		query.add(TextUtils.join(" "+operator+" ", prms));
		
		return this;
	}
	
	public QueryModel sort(String on, String by){
		sortOn = on;
		sortBy = by;
		
		return this;
	}
	
	/**
	 * With the defaults this gives "beginTime DESC".
	 */
	public String sort(){
		return sortOn+" "+sortBy;
	}
	
	/**
	 * Returns an empty string when there are no conditions.
	 */
	public String query(){
		return TextUtils.join(" AND ", query);
	}
	
	/**
	 * Skips the empty params of inline conditions, so the result has one entry for each ? in
	 * query(), in the same order.
	 */
	public String[] params(){
		ArrayList<String> prms = new ArrayList<String>();
		
		for(int i = 0; i < params.size(); i++){
			if (params.get(i).length() == 0)
				continue;
			
			prms.add(params.get(i));
		}

		String[] returnParams = new String[prms.size()];
		
		for(int i = 0; i < returnParams.length; i++)
			returnParams[i] = prms.get(i);
		
		return returnParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(query);
		dest.writeStringList(params);
		dest.writeStringList(fields);
		dest.writeString(sortOn);
		dest.writeString(sortBy);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<QueryModel>() {
		@Override
		public QueryModel createFromParcel(Parcel in) {
			return new QueryModel(in);
		}

		@Override
		public QueryModel[] newArray(int size) {
			return new QueryModel[size];
		}
	};
}
