/*
 * Accumulates per-category sums under integer indexes. divide then turns the sums at one index
 * into averages, dividing each in place.
 */
package sk.fenlevel.gcviewer.models;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatsCategModel {
    private SparseArray<HashMap<String, Double>> map = new SparseArray<HashMap<String, Double>>();

    /**
     * A missing index or category starts at 0, so calling add("run", 3, 2.5) twice gives 5.0 under
     * index 3.
     */
    public void add(String categ, int index, double value) {
        if (map.get(index) == null) {
            map.put(index, new HashMap<String, Double>());
        }
        HashMap<String, Double> mp = map.get(index);
        if (!mp.containsKey(categ)) {
            mp.put(categ, 0D);
        }
        mp.put(categ, mp.get(categ).doubleValue()+value);
    }

    /**
     * The index must already hold a map, otherwise the lookup returns null and this throws. A val
     * of 0 gives infinite or NaN values.
     */
    public void divide(int index, int val) {
        Iterator<Map.Entry<String, Double>> it = map.get(index).entrySet().iterator();
        Map.Entry<String, Double> entry;
        while(it.hasNext()) {
            entry = it.next();
            entry.setValue(entry.getValue()/val);
        }
    }

    public HashMap<String, Double> getByIndex(int index) {
        return map.get(index);
    }
}
