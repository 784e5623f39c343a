/*
 * Maps heart-rate zone values to eight zone colors and "Nz" labels. Bounds are rounded outward so
 * an axis spans whole zones, e.g. 2.3 to 4.6 becomes 2 to 5.
 */
package sk.fenlevel.gcviewer.transformers;

public class HRZoneTransformer extends BaseTransformer {
	private static int[] colors = new int[] {0xffd710f4, 0xff1610f4, 0xff10b6f4, 0xff10f491, 0xffd1f410, 0xfff49610, 0xfff41010, 0xfff41010};
	public double getMin(double val) {
		return Math.floor(val);
	}

	public double getMax(double val) {
		return Math.ceil(val);
	}

	public double getValue(double val) {
		return Math.floor(val);
	}
	
	public double getValueByIndex(int i) {
		return i;
	}

	public int[] getColors() {
		return colors;
	}

	public int getColor(double val) {
		int col = (int) val;
		// The index is clamped to 0–7, e.g. 9.6 gives 7 and -1.2 gives 0.
		return colors[Math.max(Math.min(7, col), 0)];
	}

	public int getSize() {
		return 8;
	}

	public String getText(double val) {
		return (int) val + "z";
	}
};
