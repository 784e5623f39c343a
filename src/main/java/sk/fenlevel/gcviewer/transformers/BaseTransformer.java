/*
 * Default transformer that passes values through unchanged and reports no colors, no entries and
 * empty text. getTransformer maps a graph type to a subclass and returns null for every type
 * except heart-rate zones.
 */
package sk.fenlevel.gcviewer.transformers;

import sk.fenlevel.gcviewer.views.LineGraph;

public class BaseTransformer {
	public double getMin(double val) {
		return val;
	}

	public double getMax(double val) {
		return val;
	}

	public double getValue(double val) {
		return val;
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative number.
	 */
	public double getValueByIndex(int i) {
		return Double.MIN_VALUE;
	}

	public int[] getColors() {
		return null;
	}

	public int getColor(double val) {
		return Integer.MIN_VALUE;
	}

	public int getSize() {
		return 0;
	}

	public String getText(double val) {
		return "";
	}

	public static BaseTransformer getTransformer(int type) {
		BaseTransformer bt = null;
		switch(type) {
		case LineGraph.TYPE_HEART_RATE_ZONE: bt = new HRZoneTransformer(); break;
		}
		return bt;
	}
}
