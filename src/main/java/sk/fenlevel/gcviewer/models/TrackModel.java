/*
 * Stores a recorded track as one flat array of doubles, laid out record by record with one column
 * per registered data type. Callers register types with addType or addComputedType, call
 * preProcessTypes to size the storage, then fill it with an addValue overload. getByType copies a
 * whole column out and caches it per type. The min, max, grade, HRV and temperature methods all
 * read through that cache, and the computed columns live only there. The table can be written out
 * with writeToFile or read one record at a time as JSON.
 */
package sk.fenlevel.gcviewer.models;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.LapWindowAdapter;
import sk.fenlevel.gcviewer.utils.MovingAverage;
import sk.fenlevel.gcviewer.views.LineGraph;

public class TrackModel {
    /**
     * Row-major table: column c of record r sits at values[columns * r + c], where columns is
     * multisProcessed.length; with 3 columns, record 2 column 1 is slot 7.
     */
    public double[] values;
    /**
     * Maps a column index to the factor applied to each raw value written to that column.
     */
    private SparseArray<Double> multis = new SparseArray<>();
    /**
     * Maps a data type to its column index; computed types map to INDEX_ELEVATION_GRADE or 1000,
     * which are not real columns, so their data exists only in cache.
     */
    private SparseIntArray types = new SparseIntArray();
    /**
     * Next placeholder key for a column registered with type -1; it counts down so each such
     * column gets its own negative key.
     */
    private int omittedTypes = -1;
    /**
     * Write cursor shared by the two sequential addValue overloads, advanced one slot per call.
     */
    private int addPos = 0;

    private SparseArray<Double> mins = new SparseArray<>();
    private SparseArray<Double> maxs = new SparseArray<>();

    /**
     * Per-type column copies built by getByType, plus the computed grade and HRV arrays.
     */
    private SparseArray<double[]> cache = new SparseArray<>();

    /**
     * Extremes of the smoothed arrays, kept apart from mins and maxs, which hold raw extremes.
     */
    private SparseArray<Double> minsCached = new SparseArray<>();
    private SparseArray<Double> maxsCached = new SparseArray<>();
    private SparseArray<double[]> smoothedCache = new SparseArray<>();

    /**
     * Multipliers indexed by column, built by preProcessTypes; its length is the column count used
     * by all offset arithmetic.
     */
    private double[] multisProcessed;

    public static final int INDEX_ELEVATION_GRADE = 1000;
    public static final int INDEX_HRV = 1001;

    public TrackModel() {
    }

    /**
     * Returns types.size() - 1. A type of -1 keeps the column in the layout under a placeholder
     * key with multiplier 0, so values written to it become zero.
     */
    public int addType(int type, int index, double multiplier) {
        if (type != -1) {
            types.put(type, index);
            multis.put(index, multiplier);
            return types.size() - 1;
        } else {
            types.put(omittedTypes, index);
            multis.put(index, 0.);
            omittedTypes--;
            return types.size() - 1;
        }

    }

    /**
     * Appends a column after the highest index already registered: with columns 0, 1 and 2 the new
     * type gets 3. It must be called before preProcessTypes so the column is counted.
     */
    public int addComputedType(int type, double multiplier) {
        int size = Integer.MIN_VALUE;

        for (int i = 0; i < types.size(); i++) {
            int value = types.get(types.keyAt(i));
            if (value > size) {
                size = value;
            }
        }
        size+=1;

        types.put(type, size);
        multis.put(size, multiplier);

        return size;
    }

    /**
     * Must run after all types are registered and before any addValue; 4 columns and 250 records
     * allocate 1000 doubles. Columns with no multiplier keep a factor of 0.
     */
    public void preProcessTypes(int records) {
        multisProcessed = new double[multis.size()];
        int size = multisProcessed.length;
        for (int i = 0; i < size; i++) {
            Double val = multis.get(i);
            if (val != null) {
                multisProcessed[i] = multis.get(i);
            }
        }
        values = new double[size * records];
    }

    public void addValue(int index, int pos, double value) {
        values[multisProcessed.length * pos + index] = multisProcessed[index] * value;
    }

    /**
     * The caller must supply fields in column order, record after record; an index with no
     * multiplier stores Double.MIN_VALUE instead of the value.
     */
    public void addValue(int index, double value) {
        if (multis.get(index) != null) {
            values[addPos] = multisProcessed[index] * value;
        } else {
            values[addPos] = Double.MIN_VALUE;
        }
        addPos++;
    }

    public void addValue(double val) {
        values[addPos] = val;
        addPos++;
    }

    public boolean hasType(int type) {
        // the grade type can be computed from elevation and distance
        if (type == LineGraph.TYPE_ELEVATION_GRADE && hasType(LineGraph.TYPE_ELEVATION) && hasType(LineGraph.TYPE_TOTAL_DISTANCE)) {
            return true;
        }

        // Computed types count too once computeGrade or computeHRV has registered them.
        int index = types.get(type, -1);
        if (index == -1) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Writes int 1, the type count and the record count, then a (type key, column index) int pair
     * per type, then every double. With 2 types and 10 records of 2 columns that is 12 + 16 + 160
     * = 188 bytes; the buffer's position is left at its end.
     */
    public ByteBuffer writeToFile() {
        // A model that was never pre-processed gets an empty array, so the header is still written
        // with a record count of 0.
        if (values == null) {
            values = new double[0];
        }
        ByteBuffer bb = ByteBuffer.allocate(values.length * 8 + types.size() * 4 * 2 + 4 + 4 + 4);
        bb.putInt(1);
        bb.putInt(types.size());
        if (values.length != 0) {
            bb.putInt(values.length / multis.size());
        } else {
            bb.putInt(0);
        }
        int key;
        for (int i = 0; i < types.size(); i++) {
            key = types.keyAt(i);
            bb.putInt(key);
            bb.putInt(types.get(key));
        }
        for (int i = 0, valsSize = values.length; i < valsSize; i++) {
            bb.putDouble(values[i]);
        }
        return bb;
    }

    /**
     * Returns one value per record, or null for an unregistered type. The first result is cached,
     * so later calls return that same array and writes to values made afterwards do not show in
     * it.
     */
    public double[] getByType(int type) {
        double[] vals = cache.get(type);
        if (vals == null) {
            int index = types.get(type, -1);
            if (index == -1) {
                return null;
            } else {
                int size = values.length / multisProcessed.length;
                vals = new double[size];
                int fieldSize = multisProcessed.length;
                for (int i = 0; i < size; i++) {
                    vals[i] = values[i * fieldSize + index];
                }
                cache.put(type, vals);
            }
        }

        return vals;
    }

    public int size() {
        // preProcessTypes must have run first; a model with no columns reports 0 records.
        return multisProcessed.length == 0 ? 0 : values.length / multisProcessed.length;
    }

    /**
     * Absent types are left out of the object. Duration and distance are reduced by the given
     * offsets, so a distance of 1500 with minusDistance 1000 is written as 500. On JSONException
     * the keys added so far are returned.
     */
    public JSONObject getJSONSnippet(int position, double minusDistance, double minusDuration) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", LapWindowAdapter.TYPE_POINT);
            add(jo, LineGraph.TYPE_ELEVATION, "elevation", position);
            add(jo, LineGraph.TYPE_TOTAL_DURATION, "duration", position, minusDuration);
            add(jo, LineGraph.TYPE_TOTAL_DISTANCE, "distance", position, minusDistance);

            add(jo, LineGraph.TYPE_HEART_RATE, "heartRate", position);
            add(jo, LineGraph.TYPE_SPEED, "speed", position);
            add(jo, LineGraph.TYPE_CADENCE, "cadence", position);
            add(jo, LineGraph.TYPE_POWER, "power", position);

            add(jo, LineGraph.TYPE_VERTICAL_OSCILLATION, "verticalOscillation", position);
            add(jo, LineGraph.TYPE_GROUND_CONTACT_TIME, "groundContactTime", position);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    public JSONObject getJSONSnippet(int position) {
        return getJSONSnippet(position, 0, 0);
    }

    /**
     * Reads values directly rather than the cache, so only real columns can appear here.
     */
    private void add(JSONObject jo, int type, String name, int position) throws JSONException {
        int index = types.get(type, -1);
        if (index != -1) {
            jo.put(name, values[multisProcessed.length * position + index]);
        }
    }

    private void add(JSONObject jo, int type, String name, int position, double minus) throws JSONException {
        int index = types.get(type, -1);
        if (index != -1) {
            jo.put(name, values[multisProcessed.length * position + index] - minus);
        }
    }

    /**
     * Zeros count as missing samples and are skipped; the first result is cached in mins. If every
     * value is zero, Double.MAX_VALUE is returned and cached.
     */
    public double getMin(int type) {
        Double minValue = mins.get(type);
        if (minValue != null) {
            return minValue;
        } else {
            minValue = Double.MAX_VALUE;
        }

        final double[] vals = getByType(type);
        for (int i = 0; i < vals.length; i++) {
            final double val = vals[i];
            if (val < minValue && val != 0) {
                minValue = val;
            }
        }

        mins.put(type, minValue);

        return minValue;
    }

    /**
     * Scans the array given to putSmoothed, or the raw column if there is none; the first result
     * stays in minsCached even if putSmoothed is called later.
     */
    public double getMinSmoothed(int type) {
        Double minValue = minsCached.get(type);
        if (minValue != null) {
            return minValue;
        }
        else {
            minValue = Double.MAX_VALUE;
        }

        double[] vals = smoothedCache.get(type);
        if (vals == null) {
            vals = getByType(type);
        }
        for (int i = 0; i < vals.length; i++) {
            final double val = vals[i];
            if (val < minValue && val != 0) {
                minValue = val;
            }
        }

        minsCached.put(type, minValue);

        return minValue;
    }

    /**
     * Zeros are skipped; if every value is zero the result stays Double.MIN_VALUE. The first
     * result is cached in maxs.
     */
    public double getMax(int type) {
        Double maxValue = maxs.get(type);
        if (maxValue != null) {
            return maxValue;
        } else {
            maxValue = Double.MIN_VALUE;
        }

        double[] vals = getByType(type);
        for (int i = 0; i < vals.length; i++) {
            double val = vals[i];
            if ((val > maxValue || maxValue == Double.MIN_VALUE) && val != 0) { // Double.MIN_VALUE: none yet, so values below zero count too
                maxValue = val;
            }
        }

        maxs.put(type, maxValue);

        return maxValue;
    }

    public double getMaxSmoothed(int type) {
        Double maxValue = maxsCached.get(type);
        if (maxValue != null) {
            return maxValue;
        }
        else {
            maxValue = Double.MIN_VALUE;
        }

        double[] vals = smoothedCache.get(type);
        if (vals == null) {
            vals = getByType(type);
        }
        for (int i = 0; i < vals.length; i++) {
            double val = vals[i];
            if ((val > maxValue || maxValue == Double.MIN_VALUE) && val != 0) { // Double.MIN_VALUE: none yet, so values below zero count too
                maxValue = val;
            }
        }

        maxsCached.put(type, maxValue);

        return maxValue;
    }

    public void putSmoothed(int type, double[] smoothed) {
        smoothedCache.put(type, smoothed);
    }

    public double[] getSmoothed(int type) {
        return smoothedCache.get(type);
    }

    /**
     * Grade in percent between consecutive usable samples: elevation 100 to 105 over distance 2000
     * to 2100 gives 5. Samples with zero elevation or distance are skipped and do not become the
     * previous point. Grades outside (-30, 30) leave the slot at 0, and the first slot holds 0.01.
     */
    public void computeGrade() {
        if (hasType(LineGraph.TYPE_ELEVATION) && hasType(LineGraph.TYPE_TOTAL_DISTANCE) && size() > 1) {
            int size = size();
            double[] vls = new double[size];
            double[] ele = getByType(LineGraph.TYPE_ELEVATION);
            double[] dist = getByType(LineGraph.TYPE_TOTAL_DISTANCE);
            double prevElev = ele[0];
            double prevDist = dist[0];
            vls[0] = 0.01;

            double totalGrade;
            for (int i = 1; i < size; i++) {
                if (ele[i] == 0 || dist[i] == 0) {
                    continue;
                }
                // Equal distances give an infinite or NaN grade, which fails the range test, so
                // the slot stays 0.
                totalGrade = ((ele[i] - prevElev) / (dist[i] - prevDist)) * 100;
                if (totalGrade > -30 && totalGrade < 30) {
                    vls[i] = totalGrade;
                }

                prevElev = ele[i];
                prevDist = dist[i];
            }

            // The type is mapped to INDEX_ELEVATION_GRADE only so that hasType and getByType find
            // the cached array.
            cache.put(LineGraph.TYPE_ELEVATION_GRADE, vls);
            types.put(LineGraph.TYPE_ELEVATION_GRADE, INDEX_ELEVATION_GRADE);
        }
    }

    /**
     * True when heart rate and duration are present and either HRV is not yet registered or there
     * are no records.
     */
    public boolean hasHRV() {
        int size = size();
        return hasType(LineGraph.TYPE_HEART_RATE) && hasType(LineGraph.TYPE_TOTAL_DURATION) && (!hasType(LineGraph.TYPE_HRV) || size == 0);
    }

    /**
     * Runs only when no grade is cached. A slot gets a grade only when both previous values are
     * non-zero and both elevation and distance changed; 3 up over 50 gives 6. Any magnitude above
     * 100 is stored as 100.
     */
    public void computeElevationGrade() {
        if (cache.get(LineGraph.TYPE_ELEVATION_GRADE) == null) {
            int size = size();
            double prevDistance = 0;
            double prevElev = 0;
            double[] vls = new double[size];
            double[] ele = getByType(LineGraph.TYPE_ELEVATION);
            double[] dis = getByType(LineGraph.TYPE_TOTAL_DISTANCE);

            if (size != 0) {
                prevDistance = dis != null ? dis[0] : 0;
                prevElev = ele[0];
            }

            for (int i = 1; i < size; i++) {
                if (ele[i] == 0 || dis[i] == 0) {
                    continue;
                }
                if (prevDistance != 0 && prevElev != 0 && ele[i] - prevElev != 0 && dis[i] - prevDistance != 0) {
                    vls[i] = ((ele[i] - prevElev) / (dis[i] - prevDistance)) * 100;
                }
                if (Math.abs(vls[i]) > 100) {
                    vls[i] = 100.;
                }
                prevDistance = dis[i];
                prevElev = ele[i];
            }

            types.put(LineGraph.TYPE_ELEVATION_GRADE, INDEX_ELEVATION_GRADE);
            cache.put(LineGraph.TYPE_ELEVATION_GRADE, vls);
        }
    }

    /**
     * Beat interval in milliseconds from heart rate: 120 bpm gives 60 / 120 * 1000 = 500, and a
     * zero rate gives Double.MIN_VALUE.
     */
    public void computeHRV() {
        int size = size();
        if (hasHRV()) {
            double[] vls = new double[size];
            double[] hr = getByType(LineGraph.TYPE_HEART_RATE);
            for (int i = 0; i < size; i++) {
                if (hr[i] == 0) {
                    vls[i] = Double.MIN_VALUE;
                } else {
                    vls[i] = 60. / hr[i] * 1000.;
                }
            }
            cache.put(LineGraph.TYPE_HRV, vls);
            types.put(LineGraph.TYPE_HRV, 1000);
        }
    }

    /**
     * Fahrenheit becomes Celsius as (F - 32) * 5 / 9, then 1000 is added, so 68 F is stored as
     * 1020. vls is the cached column, so both it and values receive the result, without the
     * multiplier being applied again.
     */
    public void processTemperature(boolean isFahrenheit) {
        final double[] vls = getByType(LineGraph.TYPE_TEMPERATURE);
        if (vls == null || vls.length == 0) {
            return;
        }

        int size = vls.length;
        int index = types.get(LineGraph.TYPE_TEMPERATURE);

        double multi = 5. / 9.;
        for (int i = 0; i < size; i++) {
            if (isFahrenheit) {
                double value = vls[i];
                vls[i] = (value - 32) * multi;
            }

            vls[i] += 1000;
            values[i * multisProcessed.length + index] = vls[i];
        }

    }

    /**
     * Zero samples stay zero and are not fed into the moving average, and a smoothing of 0 copies
     * the values. The result is not stored; putSmoothed does that.
     */
    public double[] smooth(int type, int smoothing) {
        double[] vals = getByType(type);
        double[] smoothed = new double[vals.length];
        int size = vals.length;

        MovingAverage ma = new MovingAverage(smoothing);

        for (int i = 0; i < size; i++) {
            double value = vals[i];
            if (value != 0) {
                if (smoothing != 0) {
                    value = ma.newNum(value);
                }
                smoothed[i] = value;
            } else {
                smoothed[i] = 0;
            }
        }

        return smoothed;
    }
}
