/*
 * Gson binding for one metric descriptor, holding its key, its "metricsIndex" position, and a unit
 * with id, key and factor.
 */
package sk.fenlevel.gcviewer.models;

import com.google.gson.annotations.SerializedName;

public class ParseGarminMeasurements {
    @SerializedName("key")
    public String key;
    @SerializedName("metricsIndex")
    public int index;
    @SerializedName("unit")
    public MeasurementUnit unit;

    public class MeasurementUnit {
        public float factor;
        public long id;
        public String key;
    }
}
