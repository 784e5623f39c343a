/*
 * Holds one cell of a detail grid. The first constructor makes a numeric cell with a range from
 * min to max. The others make a text cell with a title, which can be a headline or can also carry
 * a number shown as a difference.
 */
package sk.fenlevel.gcviewer.models;

public class DetailGridModel {

	public double val, min, max;
	public int type, title;
	public String value;
	public boolean positiveGreen;
	public boolean isDiff = false;
	public boolean isHeadline;

	public DetailGridModel(double val, int type, double min, double max) {
		this.val = val;
		this.type = type;
		this.min = min;
		this.max = max;
	}

	public DetailGridModel(int title, String value, boolean headline) {
		this.title = title;
		this.value = value;
		this.isHeadline = headline;
	}

	public DetailGridModel(int title, String value) {
		this(title, value, false);
	}

	/**
	 * Sets val along with the title text. Here positiveGreen and isDiff are also kept.
	 */
	public DetailGridModel(int title, String value, double val, boolean positiveGreen, boolean diff) {
		this(title, value, false);
		this.val = val;
		this.positiveGreen = positiveGreen;
		this.isDiff = diff;
	}

}
