/*
 * Copies a list of boxed longs, in order, into a new primitive long array of the same length.
 */
package sk.fenlevel.gcviewer.utils;

import java.util.List;

public class ArrayUtils {

	public static long[] toLong(List<Long> list) {
		long[] arr = new long[list.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}
}
